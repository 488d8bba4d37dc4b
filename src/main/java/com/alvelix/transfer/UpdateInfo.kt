/*
 * Describes an update by version string, integer code, size and optional notes, which default to
 * an empty string.
 */
package com.alvelix.transfer

data class UpdateInfo(
    val version: String,
    val code: Int,
    val size: Long,
    val notes: String = "",
)
