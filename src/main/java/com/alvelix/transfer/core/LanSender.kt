package com.alvelix.transfer.core

import java.io.IOException

/**
 * Two lowercase hex digits per byte, so byte -1 gives "ff".
 */
@Throws(IOException::class)
fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }
