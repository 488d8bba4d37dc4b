package com.alvelix.transfer.core

/** 目标设备的简要信息 */
data class PeerInfo(val name: String, val model: String, val ip: String)
