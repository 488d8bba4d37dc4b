/*
 * Carries progress as a done amount and a total amount, both longs.
 */
package com.alvelix.transfer

data class UpdateProgress(
    val done: Long,
    val total: Long,
)
