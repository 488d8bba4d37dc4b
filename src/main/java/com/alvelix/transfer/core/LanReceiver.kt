/*
 * Receives files over a direct LAN connection: it connects to a sender's TCP port, sends a match
 * request carrying the code and this device's name and model, and waits for acceptance. After
 * that, frames drive a per-file state machine: FILE_BEGIN opens a fresh .part file, FILE_CHUNK
 * appends bytes and feeds a SHA-256 digest, and FILE_END verifies the file, renames it and answers
 * with DONE. The variables for the current file are shared across loop iterations and reset at
 * each FILE_BEGIN. stop() may be called from another thread; it closes the published socket so
 * that a blocked read fails.
 */
package com.alvelix.transfer.core

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.security.MessageDigest
import kotlin.math.min
import org.json.JSONObject

/**
 * 接收端。[receive] 阻塞，需在后台线程调用。
 * [onProgress] 在传输线程回调，调用方自行切回主线程。
 */
class LanReceiver(
    private val dir: File,
    private val deviceName: String,
    private val deviceModel: String,
) {
    /**
     * Published before connecting, so stop() on another thread can close it and unblock a pending
     * connect or read; it is set back to null on both exit paths.
     */
    @Volatile private var socket: Socket? = null
    @Volatile private var stopped = false

    /**
     * The flag is set before the close, so a receive() that has not yet published its socket still
     * aborts at the stopped check.
     */
    fun stop() {
        stopped = true
        runCatching { socket?.close() }
    }

    fun receive(
        ip: String,
        port: Int,
        code: String,
        onPath: (String) -> Unit,
        onFile: (name: String, index: Int, total: Int) -> Unit,
        onProgress: (sent: Long, size: Long) -> Unit,
    ): String {
        Socket().use { sock ->
            socket = sock
            // This check comes after the socket is published: a stop() called before it aborts
            // here, and one called after it closes the socket.
            if (stopped) throw IOException("已取消")
            // 连接超时 8 秒，关闭 Nagle
            sock.connect(InetSocketAddress(ip, port), 8000)
            sock.tcpNoDelay = true
            sock.soTimeout = 20000
            val out = DataOutputStream(BufferedOutputStream(sock.getOutputStream()))
            val ins = DataInputStream(BufferedInputStream(sock.getInputStream()))
            // 握手请求
            Frame(Cmd.MATCH_REQUEST, 0,
                JSONObject().put("code", code).put("name", deviceName)
                    .put("model", deviceModel).toString().toByteArray(Charsets.UTF_8))
                .writeTo(out)
            // No read timeout while waiting for the reply, because the sender asks its user before
            // answering and that can take any length of time.
            sock.soTimeout = 0

            // Any frame other than MATCH_ACCEPT or MATCH_REJECT fails the handshake.
            val first = Frame.readFrom(ins)
            if (first.cmd == Cmd.MATCH_REJECT) throw IllegalStateException("对方拒绝或匹配码不正确")
            if (first.cmd != Cmd.MATCH_ACCEPT) throw IllegalStateException("握手失败")
            onPath("局域网直连")

            // Each read during the transfer may block for at most 60 s.
            sock.soTimeout = 60000
            if (!dir.exists()) dir.mkdirs()
            var fos: FileOutputStream? = null
            var target: File? = null
            var part: File? = null
            var size = 0L
            var sha: MessageDigest? = null
            var index = 0
            var total = 1
            var written = 0L

            try {
                while (true) {
                    val f = Frame.readFrom(ins)
                    when (f.cmd) {
                        // 文件信息
                        Cmd.FILE_BEGIN -> {
                            val m = JSONObject(String(f.payload, Charsets.UTF_8))
                            val rawName = m.optString("name", "file")
                            // A missing or negative size becomes 0, and total is at least 1, so
                            // the index + 1 >= total exit test can still be reached.
                            size = m.optLong("size").coerceAtLeast(0L)
                            index = m.optInt("index")
                            total = m.optInt("total", 1).coerceAtLeast(1)
                            // If a previous file never reached FILE_END, its stream is closed and
                            // its partial data is discarded.
                            runCatching { fos?.close() }
                            part?.delete()
                            // Characters that are illegal in file names become underscores, for
                            // example "a/b:c.txt" becomes "a_b_c.txt".
                            val safe = rawName.replace(Regex("[\\\\/:*?\"<>|]"), "_")
                            target = uniqueFile(dir, safe)
                            // Data goes to "<name>.part" and is renamed to the target only after
                            // verification, so an interrupted file never appears under its final
                            // name.
                            part = File(dir, target.name + ".part")
                            if (part.exists()) part.delete()
                            written = 0; sha = MessageDigest.getInstance("SHA-256")
                            fos = FileOutputStream(part)
                            onFile(target.name, index, total)
                            // 续传位置，总是从 0 开始
                            Frame(Cmd.ACK, 0,
                                JSONObject().put("offset", 0L).toString().toByteArray(Charsets.UTF_8))
                                .writeTo(out)
                        }
                        // 文件数据，前 8 字节为头部
                        Cmd.FILE_CHUNK -> {
                            val p = f.payload
                            // The first 8 bytes are the sender's offset header; they are skipped,
                            // and data is appended in arrival order.
                            val n = p.size - 8
                            val o = fos
                            if (o == null || n < 0) throw IOException("文件数据不完整")
                            if (n > 0) {
                                o.write(p, 8, n)
                                sha!!.update(p, 8, n)
                                written += n
                                // Receiving more bytes than announced is fatal immediately,
                                // without waiting for FILE_END.
                                if (written > size) throw IOException("文件大小不匹配")
                                // The reported progress is held one byte short until the file is
                                // verified; for size 100 and written 100 it shows 99, and the full
                                // 100 is reported after a successful FILE_END.
                                val shown = if (size > 0) min(written, size - 1) else 0L
                                onProgress(shown, size)
                            }
                        }
                        // 文件结束
                        Cmd.FILE_END -> {
                            val dest = target ?: throw IOException("文件尚未开始")
                            val p = part ?: throw IOException("文件尚未开始")
                            fos!!.flush(); fos!!.close(); fos = null
                            val endJson = JSONObject(String(f.payload, Charsets.UTF_8))
                            val expectedSha = endJson.optString("sha", "")
                            var fail: String? = null
                            // The size check takes priority; the hash is compared only when the
                            // sender supplied a non-empty one, as lowercase hex.
                            when {
                                written != size ->
                                    fail = "文件不完整（$written/$size 字节）"
                                expectedSha.isNotEmpty() -> {
                                    val digest = sha?.digest()?.toHex() ?: ""
                                    if (digest != expectedSha) fail = "校验失败"
                                }
                            }
                            if (fail == null) {
                                // Any existing file at the destination is deleted first, and a
                                // failed rename is still reported as a failure.
                                if (dest.exists()) dest.delete()
                                if (!p.renameTo(dest)) fail = "保存失败"
                            } else p.delete()
                            val ok = fail == null
                            // 单个文件的结果
                            Frame(Cmd.DONE, 0,
                                JSONObject().put("ok", ok).put("name", dest.name)
                                    .put("msg", fail ?: "完成").toString().toByteArray(Charsets.UTF_8))
                                .writeTo(out)
                            if (ok) onProgress(size, size)
                            // DONE is sent before throwing, so the sender learns the reason for
                            // the failure before the connection closes.
                            if (fail != null) throw IOException(fail)
                            // index is zero-based; with total 3, the FILE_END for index 2 ends the
                            // session.
                            if (index + 1 >= total) break
                        }
                    }
                }
            } catch (e: Throwable) {
                // On any error, including a stop or a timeout, the partial file is removed and the
                // error is rethrown to the caller.
                runCatching { fos?.close() }
                part?.delete()
                socket = null
                throw e
            }
            runCatching { fos?.close() }
            // After a successful rename the .part file no longer exists, so this deletion removes
            // nothing.
            part?.delete()
            socket = null
            return "传输完成"
        }
    }

    /**
     * Picks a name that does not exist yet: "photo.jpg" becomes "photo (2).jpg", then "photo
     * (3).jpg". A leading-dot name like ".cfg" is treated as having no extension and becomes ".cfg
     * (2)".
     */
    private fun uniqueFile(dir: File, safe: String): File {
        var f = File(dir, safe)
        if (!f.exists()) return f
        val dot = safe.lastIndexOf('.')
        val base = if (dot > 0) safe.substring(0, dot) else safe
        val ext = if (dot > 0) safe.substring(dot) else ""
        var n = 2
        while (f.exists()) { f = File(dir, "$base ($n)$ext"); n++ }
        return f
    }
}
