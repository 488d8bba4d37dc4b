/*
 * Holds a file's name, its Uri as a string, and a size defaulting to zero.
 */
package com.alvelix.transfer

data class SavedFile(
    val name: String,
    val uri: String, // file Uri
    val size: Long = 0L,
)
