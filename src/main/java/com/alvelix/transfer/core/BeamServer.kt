package com.alvelix.transfer.core

/**
 * Server-side switch.
 *
 * Fill in the backend host here; server features are enabled when HOST is set
 * to a real domain.
 */
object BeamServer {
    /** Domain only. Leave blank to disable server features. */
    val HOST: String = "server.example"

    /** TCP port of the server. */
    val PORT: Int = 443

    /** Behind a reverse proxy use true (wss); connecting directly to the app port without a proxy use false (ws). */
    val TLS: Boolean = true

    /** Server's UDP discovery port. */
    const val UDP_PORT: Int = 13095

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
