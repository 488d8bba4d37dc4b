/*
 * Holds one transfer's name, size, success flag, route, time and path as immutable values compared
 * by content.
 */
package com.alvelix.transfer.core

data class TransferRecord(val name: String, val size: Long, val ok: Boolean, val route: String, val time: Long, val path: String)
