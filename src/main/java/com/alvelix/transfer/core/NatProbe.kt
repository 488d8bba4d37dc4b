/*
 * Classifies the NAT in front of this client by sending UDP probes to a server from a single
 * ephemeral socket. detect runs the probes in order and returns at the first decisive result.
 * query resends a request until a JSON reply gives the mapped address, and waitFor listens for a
 * reply that starts with a given prefix. Every probe shares one socket, so each reported mapping
 * belongs to the same local port; the finally block closes it on every path.
 */
package com.alvelix.transfer.core

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.util.Collections
import org.json.JSONObject

/** 客户端 NAT 类型探测：用一个本地 UDP 端口向服务端多次取映射,按端口行为判类型。 */
object NatProbe {

    /**
     * timeoutMs bounds only the first query; the later waits are fixed at 1800 ms.
     */
    fun detect(host: String, port: Int, timeoutMs: Long = 3000): NatReport {
        val steps = mutableListOf<String>()
        // Port 0 takes an ephemeral port. The 400 ms read timeout lets each receive loop recheck
        // its deadline, and a failure to set a buffer size is ignored.
        val sock = DatagramSocket(0).apply { soTimeout = 400; runCatching { sendBufferSize = 1_048_576 }; runCatching { receiveBufferSize = 1_048_576 } }
        try {
            val primary = runCatching { InetSocketAddress(InetAddress.getByName(host), port) }.getOrNull()
                ?: return finish("unreachable", "", 0, port, steps)

            val t0 = System.currentTimeMillis()
            val m1 = query(sock, primary, "NAT?", timeoutMs)
            // rtt spans the whole first query, so it includes any resends made before the first
            // valid reply.
            val rtt = System.currentTimeMillis() - t0
            if (m1 == null) {
                steps.add("主端口 $port 无应答"); return finish("unreachable", "", 0, port, steps, rtt)
            }
            val (ip1, p1) = m1
            steps.add("主端口映射 $ip1:$p1")
            // A mapping equal to a local interface address and the same local port means no
            // translation took place.
            if (isLocal(ip1) && p1 == sock.localPort) {
                steps.add("映射与本地地址一致")
                return finish("open", ip1, p1, port, steps, rtt)
            }

            // 请服务端从另一端口向该映射回发
            val ping = "PING" + JSONObject().put("ip", ip1).put("port", p1)
            val pb = ping.toByteArray()
            runCatching { sock.send(DatagramPacket(pb, pb.size, primary)) }

            // Packets that don't start with "BM!", such as late mapping replies, are read and
            // dropped while waiting.
            if (waitFor(sock, "BM!", 1800)) {
                steps.add("次端口回访成功，映射放行陌生源")
                return finish("cone", ip1, p1, port, steps, rtt)
            }
            steps.add("次端口回访被拦")

            // The second probe port is assumed to be port + 1 on the same address. With port 65535
            // the constructor rejects 65536, so the result falls back to "portrestricted".
            val secondary = runCatching { InetSocketAddress(primary.address, port + 1) }.getOrNull()
                ?: return finish("portrestricted", ip1, p1, port, steps, rtt)
            val m2 = query(sock, secondary, "NAT?", 1800)
            if (m2 == null) {
                steps.add("次端口 ${port + 1} 无应答，无法细分")
                return finish("partial", ip1, p1, port + 1, steps, rtt)
            }
            steps.add("次端口映射 ${m2.first}:${m2.second}")
            // Example: p1 = 40000 and m2 gives 40001, so the result is "symmetric", reporting the
            // second mapping and port + 1.
            if (m2.second != p1) {
                steps.add("映射端口随目标端口变化")
                return finish("symmetric", m2.first, m2.second, port + 1, steps, rtt)
            }
            steps.add("两次映射端口一致")
            return finish("portrestricted", ip1, p1, port, steps, rtt)
        } finally { runCatching { sock.close() } }
    }

    private fun finish(kind: String, ip: String, p: Int, probePort: Int, steps: List<String>, rtt: Long = 0) =
        NatReport(kind, ip, p, probePort, rtt, steps)

    /**
     * Resends the payload on every round, about every 400 ms, until a reply from any source parses
     * as JSON with a non-empty ip and a port in 1..65535. Other replies are skipped, and the
     * method returns null at the deadline.
     */
    private fun query(sock: DatagramSocket, target: InetSocketAddress, payload: String, timeoutMs: Long): Pair<String, Int>? {
        val b = payload.toByteArray()
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            runCatching { sock.send(DatagramPacket(b, b.size, target)) }
            val buf = ByteArray(256); val p = DatagramPacket(buf, buf.size)
            // A timeout or any other exception counts as no packet. Replies longer than 256 bytes
            // are truncated.
            val got = runCatching { sock.soTimeout = 400; sock.receive(p); true }.getOrDefault(false)
            if (got) {
                val text = String(buf, 0, p.length)
                if (text.startsWith("{")) {
                    val o = runCatching { JSONObject(text) }.getOrNull()
                    val ip = o?.optString("ip") ?: ""; val pt = o?.optInt("port") ?: 0
                    if (ip.isNotEmpty() && pt in 1..65535) return ip to pt
                }
            }
        }
        return null
    }

    private fun waitFor(sock: DatagramSocket, expect: String, timeoutMs: Long): Boolean {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            val buf = ByteArray(64); val p = DatagramPacket(buf, buf.size)
            val got = runCatching { sock.soTimeout = 400; sock.receive(p); true }.getOrDefault(false)
            if (got && String(buf, 0, p.length).startsWith(expect)) return true
        }
        return false
    }

    /**
     * Once hit is set, the remaining interfaces are skipped. If enumeration throws, the result
     * stays false.
     */
    private fun isLocal(ip: String): Boolean {
        var hit = false
        runCatching {
            for (nif in Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nif.isUp || nif.isLoopback || hit) continue
                for (a in Collections.list(nif.inetAddresses))
                    if (a is Inet4Address && !a.isLoopbackAddress && a.hostAddress == ip) hit = true
            }
        }
        return hit
    }
}
