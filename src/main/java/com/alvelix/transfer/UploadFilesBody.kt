package com.alvelix.transfer

import com.alvelix.transfer.core.Account
import com.alvelix.transfer.core.Api
import com.alvelix.transfer.core.OutFile
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.update

internal suspend fun uploadFiles(
    files: List<OutFile>, base: Ref.LongRef, model: BeamViewModel,
    desc: String, account: Account, okCount: Ref.IntRef, total: Long,
) {
    for (f in files) {
        runCatching {
            val presigned = Api.presign(f.name, f.size)
            val uploadUrl = presigned.optString("url")
            Api.putFile(uploadUrl, model.resolver, f.uri, f.size) { sent ->
                model.publishUpload(base.element + sent, total)
            }
            Api.commit(presigned.optString("key"), f.name, f.size, desc, account.name,
                Api.categoryOf(f.name), account.token)
            okCount.element++
        }.onFailure { e -> model._ui.update { it.copy(message = "上传失败：${e.message}") } }
        base.element += f.size
    }
}
