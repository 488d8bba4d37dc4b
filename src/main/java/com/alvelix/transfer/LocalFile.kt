package com.alvelix.transfer

/** 本机可发到电脑的文件；id 为绝对路径，uri 为 file:// 地址，time 为修改时间 */
data class LocalFile(val id: String, val name: String, val size: Long, val time: Long, val uri: String)
