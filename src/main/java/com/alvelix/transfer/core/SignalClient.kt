/*
 * Holds one WebSocket to the signaling server and turns its text messages into a stream of JSON
 * events. connect sends hello once the socket opens and completes with the first hello_ok reply,
 * recording the device id and UDP port. Every parsed message, plus a synthetic connection_lost
 * after the link drops, goes into the unbounded inbox exposed as events. The send helpers build
 * typed messages keyed by a transfer code, and the companion parses candidates, peer info and NAT
 * type out of incoming events. After close, events ends and later messages are discarded.
 */
package com.alvelix.transfer.core

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

// ---------------- 信令连接 ----------------

class SignalClient {
    private var ws: WebSocket? = null
    private val client = OkHttpClient.Builder().connectTimeout(8, TimeUnit.SECONDS)
        .pingInterval(20, TimeUnit.SECONDS).build()
    /**
     * Because the channel is UNLIMITED, trySend from the listener never fails for lack of capacity
     * while a collector lags; it fails only once the channel is closed.
     */
    private val inbox = Channel<JSONObject>(Channel.UNLIMITED)
    val events get() = inbox

    @Volatile var devId = ""
        private set
    /**
     * 13095 stays unless hello_ok carries a port in 1..65535; for example, "udp":0 or "udp":70000
     * leaves it unchanged.
     */
    @Volatile var udpPort = 13095
        private set

    /**
     * The whole handshake has 10 s, while the socket connect alone has 8 s. On timeout the
     * coroutine is cancelled, and invokeOnCancellation then cancels the socket.
     */
    suspend fun connect(): JSONObject = withTimeout(10000) {
        suspendCancellableCoroutine { cont ->
            var started = false
            val s = client.newWebSocket(Request.Builder().url(BeamServer.ws).build(), object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    webSocket.send(JSONObject().put("t", "hello")
                        .put("name", Net.deviceName()).put("model", Net.deviceModel()).toString())
                }
                override fun onMessage(webSocket: WebSocket, text: String) {
                    val j = runCatching { JSONObject(text) }.getOrNull() ?: return
                    if (j.optString("t") == "hello_ok") {
                        devId = j.optString("dev")
                        val p = j.optInt("udp", 0)
                        if (p in 1..65535) udpPort = p  // 防坏数据
                        if (!started) { started = true; cont.resume(j) }
                    }
                    // The hello_ok that completed connect is queued as well, so events collectors
                    // also receive it.
                    inbox.trySend(j)
                }
                // The server closing the socket ends the link the same way a failure does.
                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    webSocket.close(1000, null)
                    onFailure(webSocket, IOException("连接已关闭"), null)
                }
                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    // A failure or close before hello_ok, even after the socket opened, fails
                    // connect; after it, it becomes a connection_lost event.
                    if (!started) {
                        started = true
                        cont.resumeWithException(IOException("连不上信令服务器：${t.message ?: "网络错误"}"))
                    } else {
                        // 连接中途断开 → 通知上层
                        inbox.trySend(JSONObject().put("t", "connection_lost"))
                    }
                }
            })
            ws = s
            // Cancelling connect, whether by timeout or by the caller, tears the socket down
            // immediately.
            cont.invokeOnCancellation { s.cancel() }
        }
    }

    /**
     * With no socket, either before connect or after close, the message is silently dropped; the
     * Boolean returned by OkHttp's send is ignored.
     */
    fun send(j: JSONObject) { ws?.send(j.toString()) }

    fun invite(code: String, files: Int, bytes: Long) = send(
        JSONObject().put("t", "invite").put("code", code).put("files", files).put("bytes", bytes))
    fun join(code: String) = send(JSONObject().put("t", "join").put("code", code))
    fun accept(code: String) = send(JSONObject().put("t", "accept").put("code", code))
    fun reject(code: String) = send(JSONObject().put("t", "reject").put("code", code))
    /**
     * Each candidate is sent as {t, ip, port}; nat is added only when non-empty, so the default
     * value sends no nat field.
     */
    fun candidates(code: String, cands: List<Cand>, nat: String = "") {
        val arr = JSONArray()
        cands.forEach { arr.put(JSONObject().put("t", it.t).put("ip", it.ip).put("port", it.port)) }
        val o = JSONObject().put("t", "cand").put("code", code).put("cands", arr)
        if (nat.isNotEmpty()) o.put("nat", nat)  // 上报本端 NAT 类型
        send(o)
    }
    fun result(code: String, mode: String) = send(
        JSONObject().put("t", "result").put("code", code).put("mode", mode))
    fun relayOffer(code: String, key: String, name: String, bytes: Long) = send(
        JSONObject().put("t", "relay").put("code", code).put("key", key).put("name", name).put("bytes", bytes))
    fun leave(code: String) = send(JSONObject().put("t", "leave").put("code", code))

    /** 关闭连接并关闭事件通道（让已挂的 events 收集器正常结束）。 */
    fun close() {
        runCatching { ws?.close(1000, "bye") }
        ws = null
        // After this, trySend calls from the listener fail quietly, so late messages and
        // connection_lost are discarded.
        inbox.close()
    }

    companion object {
        // 从事件里取候选（忽略 ip 为空或端口无效的候选）
        fun peers(j: JSONObject?): List<Cand> {
            val arr = j?.optJSONArray("cands") ?: return emptyList()
            // Entries that are not objects are skipped. {"t":"host","ip":"","port":5000} is
            // dropped by the filter, and an entry with no port reads as 0 and is also dropped.
            return (0 until arr.length()).mapNotNull {
                val o = arr.optJSONObject(it) ?: return@mapNotNull null
                Cand(o.optString("t"), o.optString("ip"), o.optInt("port"))
            }.filter { it.ip.isNotEmpty() && it.port > 0 }
        }
        // 从事件里取身份信息（id 为空视为无效）
        fun brief(o: JSONObject?): PeerBrief? {
            if (o == null) return null
            val id = o.optString("id"); if (id.isEmpty()) return null
            return PeerBrief(id, o.optString("name"), o.optString("model"), o.optString("ip"))
        }
        // 对端上报的 NAT 类型
        fun natOf(j: JSONObject?): String = j?.optString("nat", "") ?: ""
    }
}
