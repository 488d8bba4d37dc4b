/*
 * Keeps a newest-first list of downloaded files as a JSON array in the app's files directory,
 * capped at 100 entries. Each change reads the whole file, edits the list and writes it back
 * through writeJson, all under one lock so concurrent add and remove calls don't lose each other's
 * entries. A missing or unparsable file reads as an empty list.
 */
package com.alvelix.transfer.core

import android.content.Context
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

// 已下载文件清单，持久化到 files/downloads.json。
object Downloads {
    private const val FILE_NAME = "downloads.json"
    private const val MAX = 100
    private val lock = Any()

    fun load(context: Context): List<DownloadedFile> = synchronized(lock) {
        runCatching {
            val f = File(context.filesDir, FILE_NAME)
            if (!f.exists()) return@runCatching emptyList()
            val arr = JSONArray(f.readText())
            (0 until arr.length()).map {
                val o = arr.getJSONObject(it)
                DownloadedFile(
                    o.optLong("id"), o.optString("name"), o.optLong("size"),
                    o.optLong("time"), o.optString("uri"), o.optString("path")
                )
            }
        }.getOrDefault(emptyList())
    }

    fun add(context: Context, file: DownloadedFile) = synchronized(lock) {
        // 同 id 或同绝对路径的旧条目都去重
        val list = load(context).filterNot { it.id == file.id || (file.path.isNotEmpty() && it.path == file.path) }.toMutableList()
        list.add(0, file)
        // The new entry sits at index 0, so take keeps the newest 100 and drops the oldest.
        write(context, list.take(MAX))
    }

    fun remove(context: Context, id: Long) = synchronized(lock) {
        write(context, load(context).filter { it.id != id })
    }

    private fun write(context: Context, list: List<DownloadedFile>) {
        val arr = JSONArray()
        for (f in list) {
            // These keys must match the ones load reads back.
            arr.put(JSONObject().put("id", f.id).put("name", f.name).put("size", f.size)
                .put("time", f.time).put("uri", f.uri).put("path", f.path))
        }
        writeJson(context, FILE_NAME, arr)
    }
}
