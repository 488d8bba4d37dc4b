/*
 * Sends files across networks for session my. sendDirectOrRelay picks the route, and the
 * cloud-relay route triggers an upload through sendRelay before finishing and reporting to
 * signaling. The function stops silently whenever the session has changed or is already finished.
 */
package com.alvelix.transfer

import com.alvelix.transfer.core.Cand
import com.alvelix.transfer.core.OutFile
import com.alvelix.transfer.core.SignalClient
import kotlinx.coroutines.CompletableDeferred

/**
 * WAN 发送：先尝试直连或中转，失败按云端中转处理；走云端中转时上传文件，结束后上报路由并离开信令。
 */
internal suspend fun serveWanSend(
    my: Int,
    model: BeamViewModel,
    sig: SignalClient,
    code: String,
    packed: List<OutFile>,
    peerCands: CompletableDeferred<List<Cand>>,
) {
        if (my != model.session || model.finished) return
        // Any failure here falls back to the cloud-relay route, which forces an upload.
        val route = runCatching {
            model.sendDirectOrRelay(my, sig, code, packed, peerCands)
        }.getOrElse { "云端中转" }
        if (my != model.session || model.finished) return
        var done = true
        if (route == "云端中转") {
            // 走云端中转时由本端上传文件
            done = runCatching {
                model.sendRelay(my, sig, code, packed)
                true
            }.getOrDefault(false)
        }
        if (my != model.session || model.finished) return
        model.finish(my, done, if (done) "传输完成" else "中转上传失败", route)
        runCatching {
            // Only the cross-network direct route reports direct, and every other route reports
            // relay; signaling errors are ignored.
            sig.result(code, if (route == "跨网直连") "direct" else "relay")
            sig.leave(code)
        }
}
