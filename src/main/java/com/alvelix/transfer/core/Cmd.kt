/*
 * Holds eight command code constants, 0x01 through 0x08, for match, file-transfer, ack and done
 * messages.
 */
package com.alvelix.transfer.core

object Cmd {
    const val MATCH_REQUEST = 0x01
    const val MATCH_ACCEPT = 0x02
    const val MATCH_REJECT = 0x03
    const val FILE_BEGIN = 0x04
    const val FILE_CHUNK = 0x05
    const val FILE_END = 0x06
    const val ACK = 0x07
    const val DONE = 0x08
}
