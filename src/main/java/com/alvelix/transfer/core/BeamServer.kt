package com.alvelix.transfer.core

import com.alvelix.transfer.BuildConfig

/**
 * Server-side switch.
 *
 * The backend comes from BuildConfig's SERVER_* values; the system properties beam.server.host,
 * beam.server.port, beam.server.tls and beam.server.udp name another (tests and local runs).
 */
object BeamServer {
    /** Domain only. Leave blank to disable server features. */
    val HOST: String get() = System.getProperty("beam.server.host") ?: BuildConfig.SERVER_HOST

    /** TCP port of the server. */
    val PORT: Int get() = System.getProperty("beam.server.port")?.toIntOrNull() ?: BuildConfig.SERVER_PORT

    /** Behind a reverse proxy use true (wss); connecting directly to the app port without a proxy use false (ws). */
    val TLS: Boolean get() = System.getProperty("beam.server.tls")?.toBoolean() ?: BuildConfig.SERVER_TLS

    /** Server's UDP discovery port. */
    val UDP_PORT: Int get() = System.getProperty("beam.server.udp")?.toIntOrNull() ?: 13095

    /** Whether server features are configured (HOST is a real domain, not a placeholder). */
    val configured: Boolean get() = HOST.isNotBlank() && !HOST.contains("example.com")

    private val port get() = if ((TLS && PORT == 443) || (!TLS && PORT == 80)) "" else ":$PORT"

    /** HTTP base, e.g. https://your.domain. */
    val http: String get() = "${if (TLS) "https://" else "http://"}$HOST$port"

    /** WebSocket address, e.g. wss://your.domain/ws. */
    val ws: String get() = "${if (TLS) "wss://" else "ws://"}$HOST$port/ws"

    /** Full URL of a REST API path, e.g. api("/api/check") –> https://your.domain/api/check. */
    fun api(path: String): String = "$http$path"
}
