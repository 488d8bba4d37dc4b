package com.alvelix.transfer

import com.alvelix.transfer.core.LanSender
import com.alvelix.transfer.core.OutFile

/**
 * 把本次发送的文件镜像到云端。
 */
internal suspend fun serveWanMirror(model: BeamViewModel, my: Int, mirrorHandle: LanSender, packed: List<OutFile>) {
    // Only mirrorHandle.code is forwarded; the handle itself is otherwise unused.
    model.mirrorToCloud(my, mirrorHandle.code, packed)
}
