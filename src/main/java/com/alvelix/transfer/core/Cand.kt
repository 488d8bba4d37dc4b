package com.alvelix.transfer.core

/** Connectivity candidate details. */
data class Cand(
    val t: String,    // candidate type
    val ip: String,
    val port: Int,
)
