// Stand-in for the app's backend, for tests and local runs: WebSocket signalling on /ws – hello,
// rooms by code (invite/join/accept/reject), forwarding of cand/relay/result, leave and expiry.
package com.alvelix.transfer.stub

import java.security.SecureRandom
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

internal class Signal(private val udpPort: () -> Int) {
    @Volatile var ttlMs = 10 * 60_000L
    private val lock = Any()
    private val rnd = SecureRandom()
    private val peers = HashSet<Peer>()
    private val rooms = HashMap<String, Room>()
    private class Room(val code: String, val host: Peer, val born: Long) {
        var guest: Peer? = null
        var paired = false
        fun other(p: Peer) = if (p === host) guest else if (p === guest) host else null
    }
    private val timer = Executors.newSingleThreadScheduledExecutor { Thread(it, "stub-rooms").apply { isDaemon = true } }
        .also { it.scheduleWithFixedDelay({ sweep() }, 200, 200, TimeUnit.MILLISECONDS) }

    inner class Peer(private val ip: String) : WebSocketListener() {
        @Volatile private var ws: WebSocket? = null
        var id = ""; var name = ""; var model = ""
        fun send(o: Any) { ws?.send(o.toString()) }
        fun brief() = JSONObject().put("id", id).put("name", name).put("model", model).put("ip", ip)

        override fun onOpen(webSocket: WebSocket, response: Response) { ws = webSocket; synchronized(lock) { peers.add(this) } }
        override fun onMessage(webSocket: WebSocket, text: String) { ws = webSocket; handle(this, text) }
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null); gone(this) }
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = gone(this)
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone(this)
        internal fun cancel() { runCatching { ws?.close(1001, null) } }
    }

    private fun ev(t: String, code: String) = JSONObject().put("t", t).put("code", code)
    private fun err(p: Peer, msg: String) = p.send(JSONObject().put("t", "err").put("err", msg))

    private fun handle(p: Peer, text: String) = synchronized(lock) {
        val j = runCatching { JSONObject(text) }.getOrNull() ?: return@synchronized
        val t = j.optString("t")
        val code = j.optString("code").trim()
        if (t == "hello") {
            p.name = j.optString("name"); p.model = j.optString("model")
            if (p.id.isEmpty()) p.id = ByteArray(8).also { rnd.nextBytes(it) }.joinToString("") { "%02x".format(it) }
            p.send(JSONObject().put("t", "hello_ok").put("dev", p.id).put("udp", udpPort()))
            return@synchronized
        }
        if (p.id.isEmpty()) return@synchronized err(p, "请先发送 hello")
        val room = rooms[code]
        when (t) {
            "invite" -> {
                if (code.isEmpty()) return@synchronized err(p, "配对码无效")
                if (room != null && room.host !== p) return@synchronized err(p, "配对码已被占用")
                room?.guest?.send(ev("peer_left", code))
                rooms[code] = Room(code, p, System.currentTimeMillis())
                p.send(ev("invite_ok", code).put("ttl_ms", ttlMs))
            }
            "join" -> when {
                room == null -> err(p, "配对码不存在或已过期")
                room.host === p -> err(p, "不能加入自己发起的配对")
                room.guest != null && room.guest !== p -> err(p, "对方正在与其他设备配对")
                else -> {
                    room.guest = p
                    room.host.send(ev("join_req", code).put("peer", p.brief()))
                    p.send(ev("join_wait", code))
                }
            }
            "accept", "reject" -> {
                val guest = room?.guest
                if (room == null || room.host !== p || guest == null) return@synchronized err(p, "没有待确认的配对申请")
                if (t == "accept") {
                    room.paired = true
                    room.host.send(ev("paired", code)); guest.send(ev("paired", code))
                } else {
                    room.guest = null
                    guest.send(ev("rejected", code))
                }
            }
            "cand", "relay", "result" -> {
                if (room == null || (room.host !== p && room.guest !== p)) return@synchronized err(p, "不在该配对中")
                room.other(p)?.send(text)
            }
            "leave" -> if (room != null) leave(p, room)
        }
    }

    /** [p] leaves [room]: the other member gets peer_left; the room goes when its host leaves. */
    private fun leave(p: Peer, room: Room) {
        if (room.host === p) {
            rooms.remove(room.code)
            room.guest?.send(ev("peer_left", room.code))
        } else if (room.guest === p) {
            room.guest = null
            room.paired = false
            room.host.send(ev("peer_left", room.code))
        }
    }

    private fun gone(p: Peer) = synchronized(lock) {
        if (peers.remove(p)) rooms.values.filter { it.host === p || it.guest === p }.forEach { leave(p, it) }
    }

    private fun sweep() = synchronized(lock) {
        val now = System.currentTimeMillis()
        rooms.values.filter { !it.paired && now - it.born > ttlMs }.forEach {
            rooms.remove(it.code)
            it.host.send(ev("expired", it.code)); it.guest?.send(ev("expired", it.code))
        }
    }

    fun close() {
        timer.shutdownNow()
        synchronized(lock) { peers.toList() }.forEach { it.cancel() }
    }
}
