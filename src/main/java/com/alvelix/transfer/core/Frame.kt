/*
 * Encodes and decodes one length-prefixed message with a trailing CRC32. writeTo writes the
 * header, payload and checksum, then flushes. readFrom reads the same layout and throws
 * IOException on a wrong magic, a length outside 0..8 MB, or a checksum mismatch. The checksum
 * covers the command, both sequence bytes and the payload, but not the magic, version or length.
 */
package com.alvelix.transfer.core

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.util.zip.CRC32

// TCP 帧结构：
// 魔数2(0x424D) + 版本1(0x01) + 命令1 + 序号2(0..65535) + 长度4(int32, payload字节数) + payload + CRC32 4
class Frame(val cmd: Int, val seq: Int = 0, val payload: ByteArray = ByteArray(0)) {

    @Throws(IOException::class)
    fun writeTo(out: DataOutputStream) {
        val crc = CRC32()
        // CRC32.update(int) uses only the low byte, matching the single byte writeByte sends.
        crc.update(cmd)
        // The sequence bytes are fed high then low, the order writeShort uses; seq 0x1234 feeds
        // 0x12 then 0x34.
        crc.update((seq ushr 8) and 0xFF)
        crc.update(seq and 0xFF)
        crc.update(payload)

        out.writeShort(MAGIC)
        out.writeByte(VERSION)
        out.writeByte(cmd)
        out.writeShort(seq)
        out.writeInt(payload.size)
        out.write(payload)
        // The toInt call keeps the low 32 bits of the checksum, the same form readInt gives back
        // on the other side.
        out.writeInt(crc.value.toInt())
        out.flush()
    }

    companion object {
        private const val MAGIC = 0x424D
        private const val VERSION = 0x01
        private const val MAX_PAYLOAD = 8 * 1024 * 1024  // 单帧上限 8MB

        @Throws(IOException::class)
        fun readFrom(input: DataInputStream): Frame {
            val magic = input.readUnsignedShort()
            if (magic != MAGIC) throw IOException("bad magic $magic")
            // The version byte is consumed but not checked.
            input.readUnsignedByte()
            val cmd = input.readUnsignedByte()
            val seq = input.readUnsignedShort()
            val len = input.readInt()
            // The length is checked before allocating, so a corrupt length can't allocate a huge
            // buffer.
            if (len < 0 || len > MAX_PAYLOAD) throw IOException("bad length $len")
            val payload = ByteArray(len)
            input.readFully(payload)
            val crcRead = input.readInt()

            val crc = CRC32()
            crc.update(cmd)
            crc.update((seq ushr 8) and 0xFF)
            crc.update(seq and 0xFF)
            crc.update(payload)
            if (crc.value.toInt() != crcRead) throw IOException("crc mismatch")
            return Frame(cmd, seq, payload)
        }
    }
}
