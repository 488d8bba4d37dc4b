// Stand-in for the app's backend, for tests and local runs: HTTP + WebSocket (okhttp mockwebserver with
// a Dispatcher) and UDP, all on 127.0.0.1, state in memory. `main` runs it until killed.
package com.alvelix.transfer.stub

import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.net.InetAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.logging.Level
import java.util.logging.Logger
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONObject

/** Answered as a non-2xx `{"error": msg}`. */
internal class HttpError(val status: Int, msg: String) : Exception(msg)

internal fun fail(status: Int, msg: String): Nothing = throw HttpError(status, msg)

/** Ports 0 = free ones; a fixed [wantUdp] P needs P+1 free too. */
class StubServer @JvmOverloads constructor(private val wantHttp: Int = 0, private val wantUdp: Int = 0) : Closeable {
    private val http = MockWebServer()
    private val signal = Signal { udpPort }
    private val rest = Rest { "http://127.0.0.1:$httpPort" }
    private var udp: UdpProbe? = null

    var httpPort = 0
        private set
    var udpPort = 0
        private set

    /** Lifetime of an unpaired room; then its members get `expired`. */
    var roomTtlMs: Long
        get() = signal.ttlMs
        set(v) { signal.ttlMs = v }

    fun start(): StubServer {
        udp = UdpProbe(LOOPBACK, wantUdp).also { udpPort = it.port }
        http.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = handle(request)
        }
        http.start(LOOPBACK, wantHttp)
        httpPort = http.port
        if (!rest.hasRelease) release("1.43", 43, "首个版本", sampleApk("1.43"))
        return this
    }

    fun pointApp() {
        System.setProperty("beam.server.host", "127.0.0.1")
        System.setProperty("beam.server.port", httpPort.toString())
        System.setProperty("beam.server.tls", "false")
        System.setProperty("beam.server.udp", udpPort.toString())
    }

    /** The version /api/version offers; [apk] is served at its url. */
    fun release(version: String, code: Int, notes: String, apk: ByteArray) = rest.setRelease(version, code, notes, apk)

    /** Closes every signalling socket with a close frame, as a server going down does; HTTP stays up. */
    fun closeSignalling() = signal.close()

    override fun close() {
        signal.close()
        runCatching { http.shutdown() }
        udp?.close()
    }

    private fun handle(r: RecordedRequest): MockResponse {
        // mockwebserver keeps each request (with its body) for takeRequest(); drop them.
        while (http.takeRequest(0, TimeUnit.MILLISECONDS) != null) {}
        val url = r.requestUrl ?: return json(400, JSONObject().put("error", "请求无效"))
        // mockwebserver does not expose the peer's address; only loopback peers can reach it.
        if (url.encodedPath == "/ws" && r.getHeader("Upgrade").equals("websocket", true))
            return MockResponse().withWebSocketUpgrade(signal.Peer(LOOPBACK.hostAddress))
        return try {
            when (val out = rest.route(r.method.orEmpty(), url, r.getHeader("Authorization"), r.body)) {
                is ByteArray -> MockResponse().setHeader("Content-Type", "application/octet-stream").setBody(Buffer().write(out))
                else -> json(200, out as JSONObject)
            }
        } catch (e: HttpError) {
            json(e.status, JSONObject().put("error", e.message))
        } catch (e: Exception) {
            json(500, JSONObject().put("error", "服务器内部错误：$e"))
        }
    }

    private fun json(status: Int, body: JSONObject) = MockResponse().setResponseCode(status)
        .setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString())

    companion object {
        private val LOOPBACK: InetAddress = InetAddress.getByName("127.0.0.1")
        private val quiet: Logger = Logger.getLogger(MockWebServer::class.java.name).apply { level = Level.WARNING }

        /** A small real zip standing in for an APK. */
        fun sampleApk(version: String): ByteArray = ByteArrayOutputStream().also { out ->
            ZipOutputStream(out).use { it.putNextEntry(ZipEntry("version.txt")); it.write("release $version\n".toByteArray()) }
        }.toByteArray()

        /** Args: [httpPort] [udpPort] (0 or absent = free). Prints the ports, runs until killed. */
        @JvmStatic
        fun main(args: Array<String>) {
            val s = StubServer(args.getOrNull(0)?.toInt() ?: 0, args.getOrNull(1)?.toInt() ?: 0).start()
            s.pointApp()
            println("stub server on 127.0.0.1: http=${s.httpPort} udp=${s.udpPort} (and ${s.udpPort + 1})")
            Runtime.getRuntime().addShutdownHook(Thread { s.close() })
            CountDownLatch(1).await()
        }
    }
}
