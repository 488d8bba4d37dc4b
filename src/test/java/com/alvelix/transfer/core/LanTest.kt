package com.alvelix.transfer.core

import android.content.Context
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import kotlin.random.Random

/** LanSender → LanReceiver over TCP, and Udp.sendFiles → Udp.receiveFiles over loopback. */
@RunWith(RobolectricTestRunner::class)
class LanTest {
    @get:Rule val tmp = TemporaryFolder()
    private val resolver = ApplicationProvider.getApplicationContext<Context>().contentResolver
    /**
     * The list is lazy so the files are made only after the TemporaryFolder rule has created its
     * folder; newFile fails before that.
     */
    private val files by lazy { listOf(file("a.bin", 700_000), file("b.txt", 1234)) }

    /**
     * Random is seeded with the size, so each file has the same contents on every run.
     */
    private fun file(name: String, size: Int) = tmp.newFile(name).apply { writeBytes(Random(size).nextBytes(size)) }
    private fun out(fs: List<File>) = fs.map { OutFile(Uri.fromFile(it), it.name, it.length()) }

    /** Returns the sender's result (null when it never ended) and the receiver's. */
    private fun lan(code: String?, allow: Boolean, dir: File): Pair<String?, Result<String>> = runBlocking {
        val s = LanSender(resolver, out(files), "A")
        // serve runs on an IO thread so the receiver below can connect while it waits. Its first
        // lambda returns allow, and with false the sender ends with 已拒绝, as the refusal test
        // checks.
        val served = async(Dispatchers.IO) { s.serve({ allow }, {}, { _, _ -> }) }
        val got = withContext(Dispatchers.IO) {
            // runCatching turns a refusal into a failed Result, so the caller can read its message
            // instead of the test aborting.
            runCatching { LanReceiver(dir, "B", "m").receive("127.0.0.1", s.port, code ?: s.code, {}, { _, _, _ -> }, { _, _ -> }) }
        }
        // With an explicit code, the sender is stopped once the receiver has ended, and its result
        // is reported as null. With null, the sender's own code is used and its serve result is
        // awaited and returned.
        if (code != null) s.stop()
        served.await().takeIf { code == null } to got
    }

    @Test
    fun filesArriveByteEqual() {
        val dir = tmp.newFolder()
        val (sent, got) = lan(null, true, dir)
        assertEquals("传输完成", sent)
        assertEquals("传输完成", got.getOrThrow())
        files.forEach { assertArrayEquals(it.readBytes(), File(dir, it.name).readBytes()) }
    }

    @Test
    fun wrongCodeAndDeclinedPeerAreRefused() {
        val (_, wrong) = lan("0000", true, tmp.newFolder())
        // A wrong code and a declined request give the receiver the same text, so both cases
        // assert that one message.
        assertEquals("对方拒绝或匹配码不正确", wrong.exceptionOrNull()?.message)
        val (sent, declined) = lan(null, false, tmp.newFolder())
        assertEquals("已拒绝", sent)
        assertEquals("对方拒绝或匹配码不正确", declined.exceptionOrNull()?.message)
    }

    @Test
    fun udpFilesArriveByteEqual() = runBlocking {
        val dir = tmp.newFolder()
        val a = Udp.bind()
        val b = Udp.bind()
        val peer = java.net.InetSocketAddress("127.0.0.1", b.localPort)
        // The sender runs concurrently on IO, while receiveFiles on b blocks below until the
        // transfer ends.
        val sent = async(Dispatchers.IO) { Udp.sendFiles(a, peer, resolver, out(files), {}, { _, _ -> }) }
        val names = mutableListOf<String>()
        // The first argument of the second callback is collected as a name, so the assertion below
        // also checks that files arrive in sending order.
        val got = withContext(Dispatchers.IO) { Udp.receiveFiles(b, dir, {}, { n, _, _ -> names += n }, { _, _ -> }) }
        assertEquals("传输完成", sent.await())
        assertEquals("传输完成", got)
        assertEquals(files.map { it.name }, names)
        files.forEach { assertArrayEquals(it.readBytes(), File(dir, it.name).readBytes()) }
        a.close(); b.close()
    }
}
