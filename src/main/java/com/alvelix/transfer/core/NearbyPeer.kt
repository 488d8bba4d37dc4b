package com.alvelix.transfer.core

/** 同一 Wi-Fi 下发现的一台同 App 设备 */
data class NearbyPeer(
    val id: String,
    val name: String,
    val ip: String,
    val port: Int,
    val code: String,
    val fileCount: Int,
    val totalBytes: Long,
    val lastSeen: Long,
)
