/*
 * Exercises the community listing through BeamViewModel: paging, search, categories, sorting,
 * downloads through the system DownloadManager, and uploads that carry the signed-in owner's name.
 * The upload extension writes random files into the app's files folder and hands their file uris
 * over as the upload sheet would. It then waits for the success notice. Downloads are watched
 * through Robolectric's DownloadManager and notification shadows, and completion is driven by
 * broadcasting ACTION_DOWNLOAD_COMPLETE from the test.
 */
package com.alvelix.transfer

import android.app.DownloadManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.ServerSocket
import java.net.URL

/** Uploads small files by uri as the upload sheet does and waits for its notice. */
internal fun BeamViewModel.upload(vararg names: String) {
    // Clearing first makes the wait see this upload's notice, not one from an earlier call.
    clearNotice()
    // Each size is 1000 plus the name's length, so files with names of different lengths get
    // different sizes and seeds.
    uploadUris(names.map { Uri.fromFile(randomFile(app.filesDir, it, 1000 + it.length)) }, "测试")
    waitFor("upload of ${names.size}") { ui.value.notice != null }
    // The notice must report that every file succeeded, for example 21/21 for 21 names.
    assertEquals("已上传 ${names.size}/${names.size} 个文件", ui.value.notice)
}

/** Browse, search, categories, sort and pages; a download; an upload with an account. */
@RunWith(RobolectricTestRunner::class)
class CommunityJobTest {
    @get:Rule val stub = StubRule()
    private val vm by lazy { BeamViewModel(app) }
    private val ui get() = vm.ui.value
    private val names get() = ui.community.map { it.name }
    private val dm get() = shadowOf(app.getSystemService(DownloadManager::class.java))

    @Test
    fun browseSearchCategorySortAndPages() {
        // The test uploads 21 files in all; the first page holds 20, so the second holds only the
        // oldest, x.apk.
        val txt = (1..18).map { "t$it.txt" }
        vm.upload(*(listOf("x.apk", "y.mp4", "z.pdf") + txt).toTypedArray())
        vm.showTab(Screen.COMMUNITY)
        waitFor("page 1 and the categories") { ui.community.size == 20 && ui.communityCats.isNotEmpty() }
        // The default order is newest first, so the last text file uploaded leads.
        assertEquals(listOf("t18.txt", "t17.txt"), names.take(2))        // "new" first
        assertEquals(2, ui.communityPages)
        assertTrue(ui.communityCats.any { it.name == "视频" && it.children.any { c -> c.name == "影视资源" } })
        vm.launchCommunityLoad(2, "")
        waitFor("page 2") { ui.communityPage == 2 && names == listOf("x.apk") }

        vm.setCategory("文档")
        // The document category covers the 18 text files plus z.pdf, 19 in all.
        waitFor("category") { names.size == 19 && names.all { it.endsWith(".txt") || it == "z.pdf" } }
        vm.launchCommunityLoad(1, "pdf")
        waitFor("search in the category") { names == listOf("z.pdf") }
        vm.launchCommunityLoad(1, "")
        waitFor("category again") { names.size == 19 }
        vm.setCategory("")
        waitFor("all again") { names.size == 20 }

        vm.downloadCommunity(ui.community.first { it.name == "y.mp4" })
        waitFor("enqueued") { dm.requestCount == 1 }
        // The shadow never fetches enqueued requests, so the test reads the download url itself to
        // count a download on the server.
        URL(shadowOf(dm.getRequest(0)).uri.toString()).readBytes()     // the system fetches it
        vm.setSort("hot")
        // After that one download, sorting by hot must put y.mp4 first with a count of 1.
        waitFor("hot first") { names.first() == "y.mp4" && ui.community.first().downloads == 1L }

        // A port taken from a ServerSocket that is closed at once has nothing listening, so the
        // next load must fail.
        System.setProperty("beam.server.port", ServerSocket(0).use { it.localPort }.toString())
        vm.launchCommunityLoad(1, "")
        waitFor("error") { ui.error?.startsWith("加载失败") == true }
    }

    @Test
    fun downloadReachesTheDownloadedListOrAlerts() {
        vm.upload("a.bin", "b.bin")
        waitFor("list") { ui.community.size == 2 }
        // Newest first, so the list holds b and then a.
        val (b, a) = ui.community
        vm.downloadCommunity(a)
        vm.downloadCommunity(b)
        waitFor("enqueued") { dm.requestCount == 2 }
        // Request ids 0 and 1 are keyed by their titles instead of assuming which download was
        // enqueued first.
        val byName = (0L..1L).associateBy { shadowOf(dm.getRequest(it)).title.toString() }
        assertEquals(setOf("a.bin", "b.bin"), byName.keys)
        val reqA = shadowOf(dm.getRequest(byName.getValue("a.bin")))
        assertEquals("http://127.0.0.1:${stub.server.httpPort}/dl/${a.id}", reqA.uri.toString())

        // One success and one failure: only a.bin may reach the downloaded list, and b.bin must
        // raise the failure notification.
        reqA.status = DownloadManager.STATUS_SUCCESSFUL
        shadowOf(dm.getRequest(byName.getValue("b.bin"))).status = DownloadManager.STATUS_FAILED
        listOf("a.bin", "b.bin").map(byName::getValue).forEach {
            app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, it))
        }
        val titles = { shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .map { it.extras.getCharSequence(Notification.EXTRA_TITLE).toString() } }
        waitFor("the failure alert") { "下载没完成" in titles() }
        vm.navigate(Screen.DOWNLOADS)
        assertEquals(listOf("a.bin"), ui.downloaded.map { it.name })

        vm.removeDownloaded(ui.downloaded.single().id)
        assertEquals(0, ui.downloaded.size)
    }

    @Test
    fun uploadWithAnAccountCarriesItsName() {
        vm.signIn("上传者", "secret1", true)
        waitFor("signed in") { ui.account.signedIn }
        vm.upload("notes.md")
        waitFor("listed") { names == listOf("notes.md") }
        // The owner comes from the signed-in account.
        assertEquals("上传者", ui.community.single().owner)
        assertEquals("文档/电子书", ui.community.single().category)
    }
}
