package com.alvelix.transfer

import com.alvelix.transfer.core.Api
import com.alvelix.transfer.core.SignalClient
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** Two phones on different networks: the code goes through the signalling stand-in. */
@RunWith(RobolectricTestRunner::class)
class WanJobTest {
    @get:Rule val stub = StubRule()
    @get:Rule val tmp = TemporaryFolder()

    private val sender = BeamViewModel(app)
    private val receiver = BeamViewModel(app)
    private val files by lazy { listOf(randomFile(tmp.root, "movie.mp4", 300_000), randomFile(tmp.root, "readme.md", 77)) }

    /** Starts a send and waits until its room is open on the server. */
    private fun send(): String {
        sender.startSend(files.map { it.out() })
        waitFor("the sender's room") { sender.signal != null }
        // A non-null signal alone is taken as the room starting, and the fixed 300 ms pause gives
        // extra time before anyone joins.
        Thread.sleep(300)
        return sender.ui.value.code
    }

    @Test
    fun typedCodeGoesDirect() {
        receiver.connect(send())
        waitFor("the join request") { sender.ui.value.request != null }
        sender.accept()
        // The longer 60-second limit allows for the 300,000-byte file going peer to peer.
        waitFor("both finished", 60_000) { sender.ui.value.transferFinished && receiver.ui.value.transferFinished }
        assertEquals("传输完成", receiver.ui.value.message ?: receiver.ui.value.error)
        assertEquals("跨网直连", receiver.ui.value.route)
        assertEquals("跨网直连", sender.ui.value.route)
        files.forEach { f -> assertArrayEquals(f.readBytes(), savedBytes(receiver.ui.value.saved.first { it.name == f.name }.uri)) }
    }

    @Test
    fun silentPeerGetsTheRelay() {
        val code = send()
        // the other phone: joins, never sends candidates, takes the relay offers
        val peer = SignalClient().also { runBlocking { it.connect() }; it.join(code) }
        waitFor("the join request") { sender.ui.value.request != null }
        sender.accept()
        val got = mutableMapOf<String, ByteArray>()
        var ended = false
        waitFor("the relay", 60_000) {
            // tryReceive does not wait, so each poll takes at most one queued event and gets null
            // when none is queued.
            val m = peer.events.tryReceive().getOrNull()
            if (m?.optString("t") == "relay") {
                val f = File(tmp.newFolder(), m.optString("name"))
                // Each relay offer names a key and a file, and both form the relay url the test
                // downloads from.
                Api.download(Api.relayUrl(m.optString("key"), m.optString("name")), f, { _, _ -> })
                got[f.name] = f.readBytes()
            }
            // ended stays true once a result event arrives, but the wait also needs the sender to
            // report finished.
            ended = ended || m?.optString("t") == "result"
            ended && sender.ui.value.transferFinished
        }
        peer.close()
        assertEquals("云端中转", sender.ui.value.route)
        // Every file must have come through the relay with identical bytes.
        files.forEach { assertArrayEquals(it.readBytes(), got[it.name]) }
    }

    @Test
    fun refusedAndUnknownCodesEnd() {
        receiver.connect(send())
        waitFor("the join request") { sender.ui.value.request != null }
        sender.reject()
        waitFor("the receiver ended") { receiver.ui.value.transferFinished }
        assertEquals("对方拒绝了连接", receiver.ui.value.error)

        // The same receiver then tries a code with no room, which must end in a different error.
        receiver.connect("0000")
        waitFor("the unknown code ended") { receiver.ui.value.transferFinished }
        assertEquals("配对码不存在或已过期", receiver.ui.value.error)
    }

    @Test
    fun serverClosingEndsTheWait() {
        receiver.connect(send())
        waitFor("the join request") { sender.ui.value.request != null }
        // Dropping signalling while the receiver waits must end its transfer.
        stub.server.closeSignalling()
        waitFor("the receiver ended") { receiver.ui.value.transferFinished }
        assertEquals("与服务器连接中断", receiver.ui.value.error)
    }

    @Test
    fun diagnosisFindsTheNat() {
        receiver.diagnose()
        waitFor("the probe") { receiver.ui.value.nat != null && !receiver.ui.value.natBusy }
        val nat = receiver.ui.value.nat!!
        assertEquals("cone", nat.kind)
        assertEquals("127.0.0.1", nat.publicIp)
        assertEquals(stub.server.udpPort, nat.probePort)
    }
}
