// Stand-in for the app's backend, for tests and local runs: the UDP side – port P answers "BM?" and
// "NAT?" with the sender's {"ip","port"}, P+1 answers "NAT?", and "PING{ip,port}" on P gets "BM!" from P+1.
package com.alvelix.transfer.stub

import java.io.Closeable
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import org.json.JSONObject

internal class UdpProbe(host: InetAddress, want: Int) : Closeable {
    private val main: DatagramSocket
    private val second: DatagramSocket
    val port: Int get() = main.localPort

    init {
        var pair: Pair<DatagramSocket, DatagramSocket>? = null
        for (i in 0 until if (want > 0) 1 else 50) {
            val a = DatagramSocket(InetSocketAddress(host, want))
            val b = runCatching { DatagramSocket(InetSocketAddress(host, a.localPort + 1)) }.getOrNull()
            if (b != null) { pair = a to b; break }
            a.close()
        }
        main = pair?.first ?: throw java.io.IOException("no free UDP port pair")
        second = pair.second
        serve(main, primary = true)
        serve(second, primary = false)
    }

    private fun serve(sock: DatagramSocket, primary: Boolean) = Thread({
        val buf = ByteArray(2048)
        while (!sock.isClosed) {
            val pkt = DatagramPacket(buf, buf.size)
            try { sock.receive(pkt) } catch (_: Exception) { continue }
            val text = String(buf, 0, pkt.length, Charsets.UTF_8)
            val from = pkt.socketAddress as? InetSocketAddress ?: continue
            runCatching {
                when {
                    text == "NAT?" || (primary && text == "BM?") -> reply(sock, from, mapping(from))
                    primary && text.startsWith("PING") -> ping(JSONObject(text.substring(4)))
                }
            }
        }
    }, "stub-udp-${sock.localPort}").apply { isDaemon = true; start() }

    private fun mapping(from: InetSocketAddress) =
        JSONObject().put("ip", from.address.hostAddress).put("port", from.port).toString().toByteArray()

    private fun reply(sock: DatagramSocket, to: InetSocketAddress, data: ByteArray) =
        sock.send(DatagramPacket(data, data.size, to))

    /** "BM!" from the second port to the address named; only IP literals on the loopback. */
    private fun ping(o: JSONObject) {
        val ip = o.optString("ip")
        val port = o.optInt("port")
        if (!ip.matches(Regex("[0-9a-fA-F:.]+")) || port !in 1..65535) return
        val addr = InetAddress.getByName(ip)
        if (addr.isLoopbackAddress) reply(second, InetSocketAddress(addr, port), "BM!".toByteArray())
    }

    override fun close() {
        main.close()
        second.close()
    }
}
