/*
 * Acts as the sending side and TCP server: it advertises a random four-digit code, port and file
 * summary by UDP broadcast once per second, and accepts connections on an ephemeral port. serve()
 * rejects and keeps listening for peers with a bad first frame or a wrong code; after a code match
 * it asks the user, then streams every file in order through sendAll. Each file is sent as
 * FILE_BEGIN, an ACK offset from the peer, FILE_CHUNKs carrying an 8-byte offset header, FILE_END
 * with a SHA-256, and a DONE reply that is awaited. The server socket is closed when serve()
 * returns, so one instance serves at most one session, and stop() may end it from another thread.
 */
package com.alvelix.transfer.core

import android.content.ContentResolver
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.security.SecureRandom
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Each byte becomes two lowercase hex digits, with negative bytes read as unsigned, so -1 gives
 * "ff".
 */
@Throws(IOException::class)
fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }

/**
 * 本机 → 对端 的「直接发送」会话（本机为 TCP 服务端）。
 * 广播邀请码 → 等待对端连接 → 校验密码 → 逐个推送文件 → 等对方落盘确认。
 * 支持断点续传：对方回报已收到多少字节，从那里续传。
 */
class LanSender(
    private val resolver: ContentResolver,
    val files: List<OutFile>,
    private val deviceName: String
) {
    /**
     * Always four digits: nextInt(9000) gives 0..8999, so the code ranges from 1000 to 9999.
     */
    @Volatile var code: String = (1000 + SecureRandom().nextInt(9000)).toString()
    /**
     * Port 0 lets the system choose a free port, which is then advertised in the broadcast.
     */
    private val server = ServerSocket(0)
    val port: Int = server.localPort
    val totalBytes: Long = files.sumOf { it.size }

    private var broadcastJob: Job? = null

    @Volatile private var socket: Socket? = null
    @Volatile private var stopped = false

    /** 开始每秒广播邀请码 */
    fun startBroadcast(scope: CoroutineScope) {
        // The payload is built once when the loop starts, so it carries the code value at that
        // moment.
        broadcastJob = scope.launch(Dispatchers.IO) {
            DatagramSocket().use { sock ->
                sock.broadcast = true
                val payload = JSONObject().apply {
                    put("t", "invite")
                    put("name", deviceName)
                    put("code", code)
                    put("port", port)
                    put("files", files.size)
                    put("size", totalBytes)
                    put("ip", Net.localIpv4() ?: "")
                }.toString().toByteArray()
                while (isActive && !stopped) {
                    // A failed send to one target is ignored so that the other targets and later
                    // rounds still go out.
                    for (addr in Net.broadcastTargets()) {
                        runCatching {
                            sock.send(DatagramPacket(payload, payload.size, addr, Net.DISCOVERY_PORT))
                        }
                    }
                    delay(1000)
                }
            }
        }
    }

    /**
     * 等待并服务一个对端。
     * askUser: 询问用户是否允许该对端（密码校验通过后调用）。
     * onPath: 回报连接路径。 onProgress: (done, total)。
     * 返回结果文本：传输完成／已拒绝／失败原因／已取消。
     */
    suspend fun serve(
        askUser: suspend (PeerInfo) -> Boolean,
        onPath: (String) -> Unit,
        onProgress: (done: Long, total: Long) -> Unit
    ): String = withContext(Dispatchers.IO) {
        try {
            while (!stopped) {
                val conn = try {
                    // stop() closes the server socket, and the resulting exception from accept()
                    // becomes the cancelled result.
                    server.accept()
                } catch (_: Exception) {
                    return@withContext "已取消"
                }
                socket = conn
                try {
                    conn.tcpNoDelay = true
                    conn.soTimeout = 20_000
                    val input = DataInputStream(conn.getInputStream().buffered())
                    val output = DataOutputStream(conn.getOutputStream().buffered())

                    val hello = Frame.readFrom(input)
                    // A connection whose first frame is not a match request is dropped silently,
                    // and the loop waits for the next one.
                    if (hello.cmd != Cmd.MATCH_REQUEST) { conn.close(); continue }
                    val reqJson = JSONObject(String(hello.payload))
                    // A wrong code gets a MATCH_REJECT reply and the server keeps listening for another
                    // peer.
                    if (reqJson.optString("code") != code) {
                        runCatching { Frame(Cmd.MATCH_REJECT, 0, "{}".toByteArray()).writeTo(output) }
                        conn.close(); continue
                    }
                    val peer = PeerInfo(
                        name = reqJson.optString("name", "Android"),
                        model = reqJson.optString("model", ""),
                        ip = conn.inetAddress.hostAddress ?: ""
                    )

                    // 已校验密码 → 询问用户是否允许
                    conn.soTimeout = 0
                    val accepted = askUser(peer)
                    if (!accepted) {
                        runCatching { Frame(Cmd.MATCH_REJECT, 0, "{}".toByteArray()).writeTo(output) }
                        conn.close()
                        // A user rejection ends the whole session instead of waiting for another
                        // peer.
                        return@withContext "已拒绝"
                    }

                    val ok = JSONObject().put("name", deviceName).toString().toByteArray()
                    Frame(Cmd.MATCH_ACCEPT, 0, ok).writeTo(output)
                    conn.soTimeout = 60_000
                    onPath("局域网直连")

                    sendAll(input, output, onProgress)
                    runCatching { conn.close() }
                    return@withContext "传输完成"
                } catch (e: Exception) {
                    runCatching { conn.close() }
                    // An error caused by stop() is reported as cancelled, not as a failure.
                    return@withContext if (stopped) "已取消" else ("传输失败：" + (e.message ?: "连接中断"))
                }
            }
        } finally {
            // Runs on every exit path; the server socket closes and broadcasting stops, so this
            // instance cannot serve again.
            runCatching { server.close() }
            broadcastJob?.cancel()
        }
        "已取消"
    }

    /**
     * Files are sent strictly in order, and each one must be confirmed with a successful DONE
     * before the next begins; the first error aborts the rest.
     */
    private fun sendAll(input: DataInputStream, output: DataOutputStream, onProgress: (Long, Long) -> Unit) {
        val total = totalBytes
        var done = 0L
        files.forEachIndexed { idx, f ->
            val head = JSONObject().apply {
                put("name", f.name)
                put("size", f.size)
                put("index", idx)
                put("total", files.size)
            }.toString().toByteArray()
            Frame(Cmd.FILE_BEGIN, 0, head).writeTo(output)

            val ack = Frame.readFrom(input)
            // The peer's reply supplies the resume offset; a missing offset means the file is sent
            // from the start.
            val resumeFrom = JSONObject(String(ack.payload)).optLong("offset", 0L)

            val sha = MessageDigest.getInstance("SHA-256")
            val bin = resolver.openInputStream(f.uri) ?: throw FileNotFoundException(f.name)
            bin.use { raw ->
                // 续传：跳过已收到的前缀
                if (resumeFrom > 0) {
                    var skipped = 0L
                    // skip() may skip fewer bytes than asked, so it is repeated until the offset
                    // is reached or no progress is made.
                    while (skipped < resumeFrom) {
                        val s = raw.skip(resumeFrom - skipped)
                        if (s <= 0) break
                        skipped += s
                    }
                    if (skipped < resumeFrom) throw IOException("本地文件已变化，请重新选择")
                }
                var sent = resumeFrom
                val buf = ByteArray(Net.CHUNK)
                while (true) {
                    val r = raw.read(buf)
                    if (r <= 0) break
                    if (resumeFrom == 0L) sha.update(buf, 0, r) // 从头发才能算整文件校验
                    // Payload layout is an 8-byte big-endian position followed by the data; a
                    // 1000-byte read at position 0 gives a 1008-byte payload.
                    val payload = ByteArray(8 + r).also {
                        ByteBuffer.wrap(it).putLong(sent)
                        System.arraycopy(buf, 0, it, 8, r)
                    }
                    Frame(Cmd.FILE_CHUNK, 0, payload).writeTo(output)
                    sent += r
                    // done counts only bytes sent in this session, so after a resume it ends below
                    // total.
                    done += r
                    onProgress(done, total)
                }
                // If the stream gives a different length than announced, the file changed after it
                // was chosen.
                if (sent != f.size) throw IOException("文件大小已变化，请重新选择")
            }
            // A resumed file sends an empty hash; the receiver skips the hash check when the hash
            // is empty.
            val digest = if (resumeFrom == 0L) sha.digest().toHex() else ""
            Frame(Cmd.FILE_END, 0, JSONObject().put("sha", digest).toString().toByteArray()).writeTo(output)

            val res = Frame.readFrom(input)
            if (res.cmd != Cmd.DONE) throw IOException("对方没有确认文件")
            // An unreadable payload or a missing "ok" field counts as success; only an explicit
            // false aborts the transfer.
            val j = runCatching { JSONObject(String(res.payload)) }.getOrDefault(JSONObject())
            if (!j.optBoolean("ok", true)) throw IOException(j.optString("msg", "对方保存失败"))
        }
    }

    /**
     * Closing both sockets unblocks accept() or any read or write that is in progress, and
     * cancelling the job ends the broadcast loop.
     */
    fun stop() {
        stopped = true
        runCatching { socket?.close() }
        runCatching { server.close() }
        broadcastJob?.cancel()
    }
}
