/*
 * Pairs an item's name with its size in a plain data class.
 */
package com.alvelix.transfer

data class SendItem(
    val name: String,
    val size: Long,
)
