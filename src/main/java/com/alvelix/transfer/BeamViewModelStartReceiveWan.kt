/*
 * Runs the receiver's public-network path: it tries receiveDirect first, then reports through
 * finish. If the direct attempt returns not-ok or throws, it falls back to startReceivePc when a
 * cloud list exists and my still equals session.
 */
package com.alvelix.transfer

import androidx.lifecycle.viewModelScope
import com.alvelix.transfer.core.Cand
import com.alvelix.transfer.core.SignalClient
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

// 接收端接入公网：先直连，失败回退中转下载。
internal suspend fun BeamViewModel.startReceiveWan(my: Int, sig: SignalClient, code: String, cands: CompletableDeferred<List<Cand>>, relays: Channel<JSONObject>, cloud: JSONArray?, cloudComplete: Boolean) {
    // receiveDirect yields a pair; n is passed to finish as its last argument.
    runCatching { receiveDirect(my, sig, code, cands, relays) }.onSuccess { (n, ok) ->
        viewModelScope.launch {
            // When ok is false, the fallback also requires a matching session.
            if (ok) {
                // A failed export is caught so finish still runs with its message.
                val exported = runCatching { exportReceived(receiveDir()) }
                finish(my, exported.isSuccess, if (exported.isSuccess) "传输完成" else "导出失败：" + exported.exceptionOrNull()?.message, n)
            } else if (cloud != null && my == session) startReceivePc(code, cloud, "app", cloudComplete)
            else finish(my, false, "中转下载失败", n)
        }
    }.onFailure { e -> if (cloud != null && my == session) startReceivePc(code, cloud, "app", cloudComplete) else finish(my, false, "接收失败：" + e.message, "") }
}
