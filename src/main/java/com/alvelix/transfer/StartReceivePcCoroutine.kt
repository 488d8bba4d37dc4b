/*
 * Downloads a list of files from the cloud into a local directory for one receive session and
 * reports the outcome to the view model. If the sender's list is not yet marked complete, it polls
 * the listing once a second until it is. It then downloads each entry in turn, updating the view
 * model's UI state. Before each step the constructor's session number is compared with the model's
 * current session, and on a mismatch the run ends without calling finish.
 */
package com.alvelix.transfer

import java.io.File
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import org.json.JSONArray

internal class StartReceivePcCoroutine(
    private val my: Int,
    private val model: BeamViewModel,
    private val route: String,
    private val complete: Boolean,
    private val files: JSONArray,
    private val dir: File,
    private val host: String,
    private val code: String,
) {
    suspend fun CoroutineScope.run() {
        val result = runCatching {
            var list = if (complete) files else null
            if (list == null) {
                // Poll the cloud listing until the sender reports the upload as complete.
                while (isActive) {
                    // A changed session means a newer run owns the UI, so this one leaves quietly;
                    // the check repeats after every suspension point.
                    if (my != model.session) return
                    val info = withContext(Dispatchers.IO) { fetchPcList(code) }
                    if (my != model.session) return
                    val e = info.optString("error")
                    if (e.isNotEmpty()) throw IOException(e)
                    // Both keys are required even when their values are empty, so a malformed
                    // reply fails instead of polling forever.
                    if (!info.has("files") || !info.has("complete")) throw IOException("云端列表响应无效")
                    list = info.optJSONArray("files") ?: JSONArray()
                    // An absent "files" array becomes empty, so a complete but empty listing fails
                    // below with the no-files error.
                    if (info.optBoolean("complete", false)) break
                    model._ui.update {
                        it.copy(
                            status = "$host 还在上传，正在等待…"
                        )
                    }
                    delay(1_000)
                }
            }
            if (my != model.session) return
            // The list is still null only when polling ended before any reply arrived.
            val items = list ?: throw IOException("云端接收已取消")
            if (items.length() == 0) throw IOException("云端没有可下载的文件")
            model._ui.update { it.copy(fileTotal = items.length(), status = null) }
            var failure = ""
            for (i in 0 until items.length()) {
                if (my != model.session) return
                val f = items.optJSONObject(i) ?: throw IOException("云端文件列表无效")
                // Entries without a name get an index-based name, for example the entry at index 2
                // becomes "beam-file-2".
                val displayName = f.optString("name").ifEmpty { "beam-file-$i" }
                val name = model.uniqueReceiveName(dir, safeName(displayName))
                val url = f.optString("url")
                model._ui.update {
                    it.copy(
                        fileName = name,
                        fileIndex = i,
                        fileTotal = items.length(),
                        status = null
                    )
                }
                model.resetSpeed()
                // One failed download does not stop the others; only the last error message is
                // kept.
                runCatching {
                    withContext(Dispatchers.IO) {
                        downloadPc(
                            model,
                            url,
                            dir,
                            name,
                            my
                        )
                    }
                }.onSuccess {
                    model.received.add(name)
                }.onFailure {
                    failure = it.message ?: "下载失败"
                }
            }
            if (my != model.session) return
            // Any failed file turns the whole run into a failure, which also skips exporting.
            if (failure.isNotEmpty()) throw IOException(failure)
            model.exportReceived(dir)
            "已从${host}接收 ${model.received.size} 个文件"
        }
        if (my != model.session) return
        // Success yields the summary text, otherwise the exception message, or a generic message
        // when there is none.
        val msg = result.getOrNull() ?: result.exceptionOrNull()?.message ?: "云端接收失败"
        model.finish(my, result.isSuccess, msg, route)
    }
}
