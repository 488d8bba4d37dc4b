package com.alvelix.transfer.core

import android.net.Uri

/** 待发送的文件（内容 URI） */
data class OutFile(val uri: Uri, val name: String, val size: Long)
