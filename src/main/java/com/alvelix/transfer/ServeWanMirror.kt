package com.alvelix.transfer

import com.alvelix.transfer.core.LanSender
import com.alvelix.transfer.core.OutFile

/**
 * 把本次发送的文件镜像到云端。
 */
internal suspend fun serveWanMirror(model: BeamViewModel, my: Int, sender: LanSender, packed: List<OutFile>) {
    // Only sender.code is forwarded; the sender itself is otherwise unused.
    model.mirrorToCloud(my, sender.code, packed)
}
