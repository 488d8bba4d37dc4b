/*
 * Holds current, total and speed values as longs for progress reporting.
 */
package com.alvelix.transfer

data class Progress(val current: Long, val total: Long, val speed: Long)
