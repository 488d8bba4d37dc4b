/*
 * Chooses how to receive a pickup code: WAN receiving, PC receiving, or a wait hint, depending on
 * a server room lookup.
 */
package com.alvelix.transfer

import com.alvelix.transfer.core.Api
import com.alvelix.transfer.core.BeamServer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

/**
 * 输入取件码连接：
 * 1. 服务器未配置 → 直接 startReceiveWan
 * 2. 查询房间：有文件或还没传完 → 按来源接收（app → startReceiveWan，其他 → startReceivePc）；
 *    报"还没传完" → 提示稍候；其他情况 → startReceiveWan
 * 会话已变化时直接放弃。
 */
internal suspend fun BeamViewModel.connectByCode(requestSession: Int, code: String) {
    if (requestSession != session) return
    if (!BeamServer.configured) {
        startReceiveWan(code)
        return
    }
    val res = runCatching { withContext(Dispatchers.IO) { Api.pcList(code) } }
    // The lookup suspends on the IO dispatcher, so the session may have changed in the meantime.
    if (requestSession != session) return
    val d = res.getOrNull()
    val arr = d?.optJSONArray("files")
    // A room qualifies if it lists files, or if its list is empty but its complete flag is
    // explicitly false.
    if (d != null && arr != null && (arr.length() > 0 || !d.optBoolean("complete", true))) {
        val complete = d.optBoolean("complete", false)
        if (d.optString("from") == "app") startReceiveWan(code, arr, complete)
        else startReceivePc(code, arr, "pc", complete)
        return
    }
    // A failed lookup is classified only by its message text, and anything unmatched falls back to
    // WAN receiving.
    val err = res.exceptionOrNull()?.message.orEmpty()
    when {
        err.contains("还没传完") -> _ui.update { it.copy(hint = "电脑那边还在上传，等几秒再点连接") }
        else -> startReceiveWan(code)
    }
}
