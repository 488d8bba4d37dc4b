package com.alvelix.transfer.core

// 一个已下载文件条目
data class DownloadedFile(
    val id: Long,
    val name: String,
    val size: Long,
    val time: Long,
    val uri: String,
    val path: String
)
