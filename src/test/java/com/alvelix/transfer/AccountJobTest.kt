package com.alvelix.transfer

import android.content.Intent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import kotlin.random.Random

/** The account round trip, the post actions, the update and the cache. */
@RunWith(RobolectricTestRunner::class)
class AccountJobTest {
    @get:Rule val stub = StubRule()
    private val vm by lazy { BeamViewModel(app) }
    private val ui get() = vm.ui.value

    @After fun background() { AppForeground.visible = false }

    /**
     * Every account uses the same password, so signing in later with register = false matches the
     * one set at registration.
     */
    private fun signIn(name: String, register: Boolean) {
        vm.signIn(name, "secret1", register)
        // signing in also refreshes the account; its stats mark the refresh as done
        waitFor("signed in as $name") { ui.account.signedIn && !ui.accountBusy && ui.stats != null }
    }

    @Test
    fun accountRoundTrip() {
        signIn("阿明", true)
        // The id is kept to prove that the later plain sign-in returns the same account rather
        // than a new one.
        val id = ui.account.id
        assertTrue(id > 0)
        assertEquals("阿明", ui.account.name)
        // Registering an existing name again must end in an error instead of a second account.
        vm.signIn("阿明", "secret1", true)
        waitFor("refused") { ui.error?.contains("用户名已存在") == true }
        vm.logout()
        assertFalse(ui.account.signedIn)
        signIn("阿明", false)
        assertEquals(id, ui.account.id)
        vm.renameAccount("阿亮")
        waitFor("renamed") { ui.account.name == "阿亮" }
    }

    @Test
    fun postActions() {
        signIn("发布者", true)
        vm.upload("p.pdf", "q.mp3")
        // The post count only includes both uploads after an explicit refresh.
        vm.refreshAccount()
        waitFor("stats") { ui.stats?.posts == 2 }
        vm.loadMyPosts()
        waitFor("my posts") { ui.myPosts.map { it.item.name }.toSet() == setOf("p.pdf", "q.mp3") }
        // ui.myPosts is replaced after each action, so act finds the current entry by this id
        // instead of holding a stale object.
        val id = ui.myPosts.first().item.id
        fun act(action: String, notice: String, done: () -> Boolean) {
            // Clearing first keeps a notice left over from an earlier step from satisfying the
            // wait.
            vm.clearNotice()
            vm.managePost(ui.myPosts.first { it.item.id == id }, action)
            waitFor(action) { ui.notice == notice && done() }
        }
        val status = { ui.myPosts.firstOrNull { it.item.id == id }?.item?.status }
        // The order matters: unlist, then relist returns the post to pending, then delete leaves
        // one post.
        act("unlist", "已下架，前台不再显示") { status() == "unlisted" }
        act("relist", "已重新提交，等管理员审核") { status() == "pending" }
        act("delete", "已删除") { ui.myPosts.size == 1 && status() == null }
    }

    @Test
    fun updateInstallsAndCacheClears() {
        vm.checkUpdate()
        waitFor("latest") { ui.notice == "已是最新版本" }
        // The fixed seed gives the same bytes every run, and 300_000 is the total the progress
        // assertions expect.
        val apk = Random(50).nextBytes(300_000)
        stub.server.release("1.50", 50, "修复若干问题", apk)
        vm.checkUpdate()
        waitFor("offer") { ui.update != null }
        assertEquals(UpdateInfo("1.50", 50, apk.size.toLong(), "修复若干问题"), ui.update)
        vm.laterUpdate()
        assertEquals(null, ui.update)

        vm.checkUpdate()
        waitFor("offer again") { ui.update != null }
        AppForeground.visible = true
        val seen = mutableListOf<UpdateProgress>()
        // An Unconfined collector records every emitted progress value, because waitFor only
        // samples the latest state and would miss the first and intermediate ones.
        val watch = CoroutineScope(Dispatchers.Unconfined).apply { launch { vm.ui.collect { s -> s.updateProgress?.let(seen::add) } } }
        vm.installUpdate(ui.update!!)
        waitFor("installer") { ui.update == null && ui.updateProgress == null }
        watch.cancel()
        assertEquals(UpdateProgress(0, 300_000), seen.first())
        assertEquals(UpdateProgress(300_000, 300_000), seen.last())
        // The installer must be an ACTION_VIEW intent with the APK mime type whose uri reads back
        // exactly the released bytes.
        val started = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("application/vnd.android.package-archive", started.type)
        assertArrayEquals(apk, savedBytes(started.data.toString()))

        vm.refreshCacheSize()
        waitFor("cache size") { ui.cacheSize.isNotEmpty() }
        val before = ui.cacheSize
        vm.clearCacheNow()
        waitFor("cache cleared") { ui.cacheSize == "0 B" }
        // Checked afterwards so the test shows the cache held something before it dropped to 0 B.
        assertNotEquals("0 B", before)
    }
}
