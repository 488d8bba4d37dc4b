package com.alvelix.transfer.core

// 一个公开分享条目
data class CommunityItem(
    val id: Long,
    val name: String,
    val size: Long,
    val kind: String,
    val category: String,
    val desc: String,
    val owner: String,
    val downloads: Long,
    val createdAt: Long,
    val rank: Int,
    val status: String = "approved",
    val note: String = ""
)
