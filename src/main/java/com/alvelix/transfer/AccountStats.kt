package com.alvelix.transfer

/** 账号统计：发布数、已上架数、被下载次数、发布总字节 */
data class AccountStats(val posts: Int, val approved: Int, val downloads: Long, val bytes: Long)
