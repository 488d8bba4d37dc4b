package com.alvelix.transfer

import android.os.Environment
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowEnvironment
import java.io.File

/** Files to and from a PC by code, through the server stand-in's /api/pc. */
@RunWith(RobolectricTestRunner::class)
class PcJobTest {
    @get:Rule val stub = StubRule()
    private val http = OkHttpClient()
    private val base get() = "http://127.0.0.1:${stub.server.httpPort}"

    /** Robolectric puts the public dirs apart from getExternalStorageDirectory (FileProvider's external-path); one root, as on a phone. */
    @Before fun oneExternalRoot() = ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(null).toPath())

    private fun call(req: Request.Builder): JSONObject = http.newCall(req.build()).execute().use {
        val text = it.body!!.string()
        check(it.isSuccessful) { "${it.code} $text" }
        JSONObject(text)
    }

    private fun post(path: String, body: JSONObject) =
        call(Request.Builder().url(base + path).post(body.toString().toRequestBody("application/json".toMediaType())))

    private fun bytes(url: String) = http.newCall(Request.Builder().url(url).build()).execute().use { it.body!!.bytes() }

    /** The PC's side: upload, PUT, done. */
    private fun pcUpload(code: String, f: File) {
        // The upload takes three steps: announce the file to get a url, id and token, then PUT the
        // raw bytes to that url, then report done with the id and token. total is 3 for every file
        // of the batch.
        val r = post("/api/pc/upload", JSONObject().put("code", code).put("name", f.name).put("size", f.length())
            .put("from", "pc").put("total", 3).put("upload_key", "key-" + f.name))
        call(Request.Builder().url(r.getString("url")).put(f.readBytes().toRequestBody()))
        post("/api/pc/done", JSONObject().put("code", code).put("id", r.getString("id")).put("token", r.getString("token")))
    }

    @Test
    fun receivesFromPcAfterItsUploadCompletes() {
        val dir = File(app.cacheDir, "pc")
        // A name with a space and a non-ASCII character checks that such names survive the round
        // trip.
        val files = listOf(randomFile(dir, "a.bin", 300_000), randomFile(dir, "b.txt", 1234), randomFile(dir, "c 图.jpg", 70_000))
        val code = "4821"
        // Only two of the three files are uploaded before the phone connects, so the receive
        // cannot finish yet.
        files.take(2).forEach { pcUpload(code, it) }
        val vm = BeamViewModel(app)
        vm.connect(code)
        waitFor("the app waits") { vm.ui.value.status == "电脑 还在上传，正在等待…" }
        assertEquals(Screen.TRANSFER, vm.ui.value.screen)
        assertTrue(!vm.ui.value.transferFinished)
        // The third upload completes the batch, which lets the waiting receive go on.
        pcUpload(code, files[2])
        waitFor("the receive finishes") { vm.ui.value.transferFinished }
        val ui = vm.ui.value
        assertEquals(null, ui.error)
        assertEquals("已从电脑接收 3 个文件", ui.message)
        assertEquals(files.map { it.name }.sorted(), ui.saved.map { it.name }.sorted())
        // The file name is the assertion message, so a mismatch says which file differs.
        files.forEach { f -> assertArrayEquals(f.name, f.readBytes(), savedBytes(ui.saved.single { it.name == f.name }.uri)) }
        val recs = ui.records.filter { it.ok }
        // Name and size pairs are compared as sets, so the order of the records does not matter.
        assertEquals(files.map { it.name to it.length() }.toSet(), recs.map { it.name to it.size }.toSet())
    }

    @Test
    fun beamPickedFilesAreSentAndMirroredForPc() {
        val dl = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        val files = listOf(randomFile(dl, "one.pdf", 5000), randomFile(dl, "two.bin", 200_000), randomFile(dl, "three.txt", 77))
        // Modification times a minute apart, oldest first, so the picker's newest-first list is
        // the files in reverse.
        files.forEachIndexed { i, f -> f.setLastModified(1_700_000_000_000 + i * 60_000L) }
        val vm = BeamViewModel(app)
        vm.openBeamPicker()
        waitFor("the picker lists") { vm.ui.value.beamFiles.size == 3 }
        assertEquals(files.reversed().map { it.name }, vm.ui.value.beamFiles.map { it.name })
        // Two of the three are picked, leaving out one.pdf.
        val picked = vm.ui.value.beamFiles.filter { it.name != "one.pdf" }
        picked.forEach { vm.toggleBeamPick(it.id) }
        vm.sendBeamPicked()
        waitFor("the send starts") { vm.ui.value.code.isNotEmpty() }
        assertEquals(picked.map { SendItem(it.name, it.size) }, vm.ui.value.sendItems)
        val code = vm.ui.value.code
        // The send also mirrors the files for a PC, and this notice marks the mirror as ready.
        waitFor("the mirror") { vm.ui.value.pcNotice == "电脑可凭码下载" }
        assertEquals(Screen.SEND, vm.ui.value.screen)
        // The PC lists by code; the batch must come from the app, be complete and give one
        // fetchable url per picked file.
        val list = call(Request.Builder().url("$base/api/pc/list?code=$code"))
        assertEquals("app", list.getString("from"))
        assertTrue(list.getBoolean("complete"))
        val got = (0 until list.getJSONArray("files").length()).map { list.getJSONArray("files").getJSONObject(it) }
        assertEquals(picked.map { it.name }.sorted(), got.map { it.getString("name") }.sorted())
        got.forEach { j -> assertArrayEquals(File(dl, j.getString("name")).readBytes(), bytes(j.getString("url"))) }
    }
}
