/*
 * Defines eleven screen constants as a plain enum that carries no extra data.
 */
package com.alvelix.transfer

enum class Screen { HOME, SEND, RECEIVE, TRANSFER, RECORDS, COMMUNITY, DIAG, MINE, POSTS, FILES, DOWNLOADS }
