/*
 * Uploads the files to the cloud under the given code one at a time and updates a progress notice
 * for each. It stops once the model's session no longer equals my. A file that throws is skipped
 * and is not counted. The final notice reports success only if every file was counted.
 */
package com.alvelix.transfer

import com.alvelix.transfer.core.Api
import com.alvelix.transfer.core.OutFile
import kotlinx.coroutines.flow.update
import java.io.IOException
import java.util.UUID

internal class BeamViewModelMirrorToCloud2(
    private val files: List<OutFile>,
    private val my: Int,
    private val model: BeamViewModel,
    private val code: String,
) {
    suspend operator fun invoke() {
        var ok = 0
        files.forEachIndexed { i, f ->
            if (my != model.session) return
            model._ui.update { it.copy(pcNotice = "云端同步 ${i + 1}/${files.size}") }
            val uploadKey = UUID.randomUUID().toString()
            runCatching {
                val r = Api.pcUpload(code, f.name, f.size, files.size, "", "", uploadKey)
                val id = r.optString("id"); val token = r.optString("token")
                if (id.isEmpty() || token.isEmpty()) throw IOException("云端上传参数无效")
                // If the server already reports the upload as done, no bytes are sent and the file
                // still counts as uploaded.
                if (!r.optBoolean("done")) {
                    val url = r.optString("url"); if (url.isEmpty()) throw IOException("云端上传参数无效")
                    Api.putFile(url, model.resolver, f.uri, f.size) { }
                    if (my != model.session) throw IOException("已取消")
                    Api.pcDone(code, id, token)
                }
                ok++
            }
        }
        if (my != model.session) return
        model._ui.update { it.copy(pcNotice = if (ok == files.size) "电脑可凭码下载" else "云端同步失败") }
    }
}
