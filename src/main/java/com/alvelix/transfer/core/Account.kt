package com.alvelix.transfer.core

/** Local account snapshot (persisted so the app stays signed in). */
data class Account(
    val id: Long = 0,
    val name: String = "",
    val since: Long = 0, // joined timestamp
    val token: String = "",
) {
    /**
     * Needs a positive id and a non-empty token, so a default Account is signed out.
     */
    val signedIn: Boolean get() = id > 0 && token.isNotEmpty()
}
