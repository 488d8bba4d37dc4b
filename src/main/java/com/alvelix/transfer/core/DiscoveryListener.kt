/*
 * Listens on the discovery UDP port for JSON invite packets and keeps a table of nearby senders
 * keyed by ip:port, passing a fresh snapshot of it to onChange after every receive attempt. start
 * launches one IO coroutine and is ignored while already running. stop clears the flag, cancels
 * the job and empties the table. The one-second socket timeout keeps the loop turning without
 * traffic, so entries expire and stop is seen within about a second.
 */
package com.alvelix.transfer.core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress

class DiscoveryListener(private val onChange: (List<NearbyPeer>) -> Unit) {
    private val peers = LinkedHashMap<String, NearbyPeer>()
    @Volatile private var running = false
    private var job: Job? = null

    fun start(scope: CoroutineScope) {
        if (running) return
        running = true
        job = scope.launch(Dispatchers.IO) {
            // 监听 LanSender.startBroadcast 的邀请；端口被占用等错误只结束监听
            runCatching {
                DatagramSocket(null).use { sock ->
                    sock.reuseAddress = true
                    sock.bind(InetSocketAddress(Net.DISCOVERY_PORT))
                    // Without this timeout, receive would block forever, and neither expiry nor
                    // the running check would happen while no packets arrive.
                    sock.soTimeout = 1000
                    val buf = ByteArray(2048)
                    while (isActive && running) {
                        val p = DatagramPacket(buf, buf.size)
                        // A timeout or receive error gives false, which still leads to the expiry
                        // sweep and an onChange call.
                        val got = runCatching { sock.receive(p); true }.getOrDefault(false)
                        val j = if (got) runCatching { JSONObject(String(buf, 0, p.length)) }.getOrNull() else null
                        val now = System.currentTimeMillis()
                        // stop clears the same map from another thread, so both sides lock on it.
                        val list = synchronized(peers) {
                            if (j != null && j.optString("t") == "invite") {
                                val ip = j.optString("ip").ifEmpty { p.address.hostAddress ?: "" }
                                val id = ip + ":" + j.optInt("port")
                                peers[id] = NearbyPeer(id, j.optString("name"), ip, j.optInt("port"), j.optString("code"),
                                    j.optInt("files"), j.optLong("size"), now)
                            }
                            // 发送方每秒广播一次，5 秒没听到就视为离开
                            peers.values.removeAll { now - it.lastSeen > 5000 }
                            peers.values.toList()
                        }
                        // onChange runs on the IO thread.
                        if (running) onChange(list)
                    }
                }
            }
        }
    }

    fun stop() {
        running = false
        job?.cancel()
        job = null
        synchronized(peers) { peers.clear() }
    }
}
