package com.alvelix.transfer

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Two phones on the same Wi-Fi (the LAN stand-in): one sends by code, the other finds it nearby. */
@RunWith(RobolectricTestRunner::class)
class LanJobTest {
    @get:Rule val stub = StubRule()
    @get:Rule val tmp = TemporaryFolder()

    private val sender = BeamViewModel(app)
    private val receiver = BeamViewModel(app)
    /**
     * Lazy because the temporary folder only exists once its rule has run.
     */
    private val files by lazy { listOf(randomFile(tmp.root, "photo.jpg", 900_000), randomFile(tmp.root, "note.txt", 321)) }

    /** The sender shows a code, the receiver lists it nearby and connects; returns once the request shows. */
    private fun connectNearby() {
        sender.startSend(files.map { it.out() })
        val code = sender.ui.value.code
        assertEquals(4, code.length)
        receiver.startDiscovery()
        waitFor("the sender in the nearby list") { receiver.ui.value.peers.any { it.code == code } }
        receiver.startReceiveLan(receiver.ui.value.peers.first { it.code == code })
        waitFor("the request on the sender") { sender.ui.value.request != null }
    }

    @Test
    fun sendAndReceive() {
        connectNearby()
        sender.accept()
        waitFor("both finished") { sender.ui.value.transferFinished && receiver.ui.value.transferFinished }
        // Falling back to error makes a failed transfer show its reason in the assertion failure.
        assertEquals("传输完成", sender.ui.value.message ?: sender.ui.value.error)
        assertEquals("传输完成", receiver.ui.value.message ?: receiver.ui.value.error)
        assertEquals(Screen.TRANSFER, sender.ui.value.screen)
        val saved = receiver.ui.value.saved
        files.forEach { f -> assertArrayEquals(f.readBytes(), savedBytes(saved.first { it.name == f.name }.uri)) }
        // The two newest records must be exactly these files, both successful over the direct LAN
        // route.
        assertEquals(files.map { it.name }.toSet(), receiver.ui.value.records.take(2).map { it.name }.toSet())
        assert(receiver.ui.value.records.take(2).all { it.ok && it.route == "局域网直连" })
    }

    @Test
    fun declinedPeerIsRefused() {
        connectNearby()
        sender.reject()
        waitFor("the receiver ended") { receiver.ui.value.transferFinished }
        assertEquals("对方拒绝或匹配码不正确", receiver.ui.value.error)
        // Rejecting ends the transfer on both sides with an error.
        assertEquals("已拒绝", sender.ui.value.error)
    }
}
