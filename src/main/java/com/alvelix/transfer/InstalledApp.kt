package com.alvelix.transfer

/** 已安装的 App */
data class InstalledApp(val label: String, val pkg: String, val version: String, val size: Long, val path: String)
