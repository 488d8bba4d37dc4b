/*
 * Keeps a newest-first, capped history of transfer records as a JSON array in the app's files
 * directory. load parses the file, add prepends a record and rewrites the file through writeJson,
 * and clear writes an empty array; all three hold the same lock.
 */
package com.alvelix.transfer.core

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

// ---------------- 传输记录 ----------------

object Records {
    private const val FILE = "records.json"
    /**
     * add keeps only the 50 newest records after prepending, so adding a 51st drops the oldest.
     */
    private const val MAX = 50

    /** 记录文件读写互斥。 */
    private val lock = Any()

    /**
     * Any read or parse failure gives an empty list, just as a missing file does; absent fields
     * fall back to opt defaults ("" for strings, 0, false).
     */
    fun load(ctx: Context): List<TransferRecord> = synchronized(lock) {
        runCatching {
            val f = File(ctx.filesDir, FILE)
            if (!f.exists()) return emptyList()
            val arr = JSONArray(f.readText())
            (0 until arr.length()).map { i ->
                arr.getJSONObject(i).let {
                    TransferRecord(
                        it.optString("name"), it.optLong("size"), it.optBoolean("ok"),
                        it.optString("route"), it.optLong("time"), it.optString("path")
                    )
                }
            }
        }.getOrDefault(emptyList())
    }

    fun clear(ctx: Context) = synchronized(lock) {
        writeJson(ctx, FILE, JSONArray())
    }

    fun add(ctx: Context, rec: TransferRecord) = synchronized(lock) {
        // load takes the same lock again, which JVM monitors allow, so the whole
        // read-prepend-write stays atomic against other add or clear calls.
        val list = load(ctx).toMutableList()
        list.add(0, rec)
        val arr = JSONArray()
        list.take(MAX).forEach {
            arr.put(JSONObject().put("name", it.name).put("size", it.size).put("ok", it.ok)
                .put("route", it.route).put("time", it.time).put("path", it.path))
        }
        writeJson(ctx, FILE, arr)
    }

}

/**
 * 写入 JSON：先写 .tmp 再 rename；rename 失败时删除目标文件后重试一次。
 * 写入失败被静默忽略。
 */
internal fun writeJson(ctx: Context, name: String, arr: JSONArray) {
    val f = File(ctx.filesDir, name)
    val tmp = File(ctx.filesDir, "$name.tmp")
    runCatching {
        tmp.writeText(arr.toString())
        if (tmp.renameTo(f)) return@runCatching
        // 先删目标再重试一次
        f.delete()
        if (tmp.renameTo(f)) return@runCatching
        error("记录写入失败")
    }
}
