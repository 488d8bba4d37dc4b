/*
 * Checks the frame codec by writing frames into a byte array and reading them back. A round trip
 * must keep cmd, seq and payload. A frame with one corrupted byte in its magic, its length or its
 * payload must make readFrom throw an exception with a matching message.
 */
package com.alvelix.transfer.core

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream

class FrameTest {
    private fun bytes(f: Frame) = ByteArrayOutputStream().also { f.writeTo(DataOutputStream(it)) }.toByteArray()
    private fun read(b: ByteArray) = Frame.readFrom(DataInputStream(ByteArrayInputStream(b)))
    /**
     * Returns the message of the exception readFrom throws, so each corruption case below can be
     * asserted as a plain string.
     */
    private fun error(b: ByteArray) = runCatching { read(b) }.exceptionOrNull()?.message ?: ""

    @Test
    fun roundTrip() {
        // Seq is two bytes, so reading 65535 back (rather than -1) shows it is read unsigned. The
        // non-ASCII payload is compared as its UTF-8 bytes.
        val f = read(bytes(Frame(Cmd.FILE_CHUNK, 65535, "数据".toByteArray())))
        assertEquals(Cmd.FILE_CHUNK, f.cmd)
        assertEquals(65535, f.seq)
        assertArrayEquals("数据".toByteArray(), f.payload)
    }

    @Test
    fun rejectsBadMagicLengthAndCrc() {
        val good = bytes(Frame(Cmd.FILE_BEGIN, 1, "{}".toByteArray()))
        // 2 magic, 1 version, 1 cmd, 2 seq, then the 4-byte length at 6 and the payload at 10
        assertEquals("bad magic 77", error(good.copyOf().also { it[0] = 0 }))
        // Only the prefix of the message is compared, because the rest of it is not fixed by this
        // test.
        assertEquals(true, error(good.copyOf().also { it[6] = 0x7f }).startsWith("bad length"))
        // Replacing the first payload byte leaves magic and length intact, so only the checksum
        // check can reject the frame.
        assertEquals("crc mismatch", error(good.copyOf().also { it[10] = 'x'.code.toByte() }))
    }
}
