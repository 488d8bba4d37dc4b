package com.alvelix.transfer

/** 下载进度：正在下 name，已完成 done，共 total */
data class DlProgress(val name: String, val done: Long, val total: Long)
