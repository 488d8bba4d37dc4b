/*
 * Wraps every call this app makes to its server in one singleton sharing a single OkHttpClient.
 * JSON endpoints all go through get, getAuth, post or postAuth into execute, which parses the
 * reply and turns any non-2xx status into an IOException. The account, community, PC-transfer and
 * relay helpers only build a path or a JSON body on top of those four. putFile and download bypass
 * execute and stream raw bytes to or from a given URL with progress callbacks. Every call blocks
 * the calling thread until the response arrives.
 */
package com.alvelix.transfer.core

import android.content.ContentResolver
import android.net.Uri
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okio.BufferedSink
import org.json.JSONObject

/** 与服务器通信的所有 HTTP 调用（失败抛 IOException）。 */
object Api {
    private val JSON = "application/json; charset=utf-8".toMediaType()
    /**
     * One client is reused by every request so connections are pooled; the read and write timeouts
     * limit each single read or write, not a whole transfer, so long uploads and downloads still
     * finish.
     */
    val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    private fun execute(req: Request): JSONObject {
        client.newCall(req).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            // An empty or non-JSON body becomes an empty object, so a success with no JSON returns
            // {} and callers read fields with opt* defaults.
            val json = runCatching { JSONObject(text) }.getOrDefault(JSONObject())
            if (!resp.isSuccessful) {
                // The server's "error" text is preferred; a 404 with an HTML page has no such
                // field, so the message falls back to the status, giving "服务器返回 404".
                throw IOException(json.optString("error", "服务器返回 ${resp.code}"))
            }
            return json
        }
    }

    /**
     * Form-style encoding turns a space into '+', so "a b&c" becomes "a+b%26c" and cannot split
     * the query string.
     */
    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

    fun get(path: String): JSONObject = execute(Request.Builder().url(BeamServer.api(path)).build())

    fun getAuth(path: String, token: String): JSONObject =
        execute(Request.Builder().url(BeamServer.api(path)).header("Authorization", "Bearer $token").build())

    fun post(path: String, body: JSONObject): JSONObject =
        execute(Request.Builder().url(BeamServer.api(path)).post(body.toString().toRequestBody(JSON)).build())

    fun postAuth(path: String, token: String, body: JSONObject): JSONObject =
        execute(
            Request.Builder().url(BeamServer.api(path))
                .header("Authorization", "Bearer $token")
                .post(body.toString().toRequestBody(JSON)).build()
        )

    // ---- 账号 ----
    fun register(name: String, pass: String): JSONObject =
        post("/api/user/register", JSONObject().put("name", name).put("pass", pass))

    fun login(name: String, pass: String): JSONObject =
        post("/api/user/login", JSONObject().put("name", name).put("pass", pass))

    fun me(token: String): JSONObject = getAuth("/api/user/me", token)

    fun renameUser(token: String, name: String): JSONObject =
        postAuth("/api/user/nick", token, JSONObject().put("name", name))

    fun logout(token: String): JSONObject = postAuth("/api/user/logout", token, JSONObject())

    // ---- 社区 ----
    fun config(): JSONObject = get("/api/community/config")

    fun version(): JSONObject = get("/api/version")

    fun presign(name: String, size: Long): JSONObject =
        post("/api/community/presign", JSONObject().put("name", name).put("size", size))

    fun commit(key: String, name: String, size: Long, desc: String, owner: String, category: String, token: String): JSONObject {
        val body = JSONObject().put("key", key).put("name", name).put("size", size)
            .put("desc", desc).put("owner", owner).put("category", category)
        // An empty token sends the commit with no Authorization header.
        return if (token.isEmpty()) post("/api/community/commit", body)
        else postAuth("/api/community/commit", token, body)
    }

    fun items(query: String, category: String, sort: String, page: Int, size: Int = 20): JSONObject {
        // Only query and category are encoded; sort, page and size are inserted as they are, so
        // sort must hold only URL-safe characters.
        val path = "/api/community/items?q=${enc(query)}&category=${enc(category)}&sort=$sort&page=$page&size=$size"
        return get(path)
    }

    fun mine(token: String): JSONObject = getAuth("/api/community/mine", token)

    fun ownerAction(id: Long, token: String, action: String): JSONObject =
        postAuth("/api/community/items/$id/owner", token, JSONObject().put("action", action))

    fun categories(): JSONObject = get("/api/community/categories")

    /**
     * Returns "" when the reply has no "url" field rather than throwing.
     */
    fun itemUrl(id: Long): String = get("/api/community/items/$id/url").optString("url")

    // ---- 电脑互传 ----
    fun pcList(code: String): JSONObject = get("/api/pc/list?code=${enc(code)}")

    /**
     * The token and upload key travel in the JSON body, not in an Authorization header.
     */
    fun pcUpload(code: String, name: String, size: Long, total: Int, retryId: String, token: String, uploadKey: String): JSONObject =
        post("/api/pc/upload", JSONObject().put("code", code).put("name", name).put("size", size).put("from", "app").put("total", total).put("retry_id", retryId).put("token", token).put("upload_key", uploadKey))

    fun pcDone(code: String, id: String, token: String): JSONObject =
        post("/api/pc/done", JSONObject().put("code", code).put("id", id).put("token", token))

    /** 本地定义的分类（按扩展名）。 */
    fun categoryOf(name: String): String {
        // Only the text after the last dot counts, lowercased: "Backup.TAR.GZ" gives "gz" and
        // lands in the archive group, while a name with no dot gives "" and falls to the last
        // branch.
        val ext = name.substringAfterLast('.', "").lowercase()
        return when (ext) {
            "apk", "aab" -> "工具/安装包"
            "mp4", "mov", "mkv", "avi", "webm" -> "视频/影视资源"
            "mp3", "flac", "wav", "aac", "ogg", "m4a" -> "音乐/流行歌曲"
            "pdf", "doc", "docx", "xls", "xlsx", "txt", "ppt", "pptx", "md" -> "文档/电子书"
            "zip", "rar", "7z", "tar", "gz" -> "压缩包/资料合集"
            "jpg", "jpeg", "png", "gif", "webp", "bmp", "heic" -> "图片/壁纸"
            else -> "其他/未分类"
        }
    }

    // ---- 中转 ----
    fun relayPrepare(code: String, dev: String, name: String, size: Long): JSONObject =
        post("/api/relay/prepare", JSONObject().put("code", code).put("dev", dev).put("name", name).put("size", size))

    /** 换取中转文件的下载地址 */
    fun relayUrl(key: String, name: String): String =
        get("/api/relay/url?key=${enc(key)}&name=${enc(name)}").optString("url")

    /** 从 [uri] 流式上传到预签名 PUT [url]（不整文件进内存）；[length] 为字节数。
     *  [onProgress] 回调已发送字节数以报进度。文件读不到则抛异常。 */
    fun putFile(url: String, resolver: ContentResolver, uri: Uri, length: Long, onProgress: (Long) -> Unit) {
        // The body reopens the stream on every writeTo, so the file is never held in memory and a
        // repeated write starts from the first byte.
        val body = object : RequestBody() {
            // Returning null means no Content-Type header is sent with the PUT.
            override fun contentType() = null
            override fun contentLength() = length
            override fun writeTo(sink: BufferedSink) {
                val input = resolver.openInputStream(uri) ?: throw IOException("无法读取文件")
                input.use { ins ->
                    val buf = ByteArray(65536)
                    var total = 0L
                    var n: Int
                    while (ins.read(buf).also { n = it } >= 0) {
                        sink.write(buf, 0, n)
                        total += n
                        // Progress is cumulative: a 150000-byte file reports 65536, 131072, then
                        // 150000.
                        onProgress(total)
                    }
                    // 读取结果必须和 Content-Length 一致，避免请求头声明与实际写入不一致。
                    if (length >= 0 && total != length) throw IOException("文件大小已变化，请重新选择")
                }
            }
        }
        // Only the status is checked; the response body is ignored.
        client.newCall(Request.Builder().url(url).put(body).build()).execute().use { resp ->
            if (!resp.isSuccessful) throw IOException("上传失败 ${resp.code}")
        }
    }

    /** 流式下载 [url] 到 [target]；[onProgress] 回调已收字节数与总字节数(未知时为已收字节数)。 */
    fun download(url: String, target: File, onProgress: (Long, Long) -> Unit, isCancelled: () -> Boolean = { false }) {
        // The random part keeps concurrent downloads to the same target from sharing a temp file,
        // for example "a.mp4.<uuid>.part".
        val tmp = File(target.path + "." + UUID.randomUUID() + ".part")
        try {
            client.newCall(Request.Builder().url(url).build()).execute().use { resp ->
                if (!resp.isSuccessful) throw IOException("下载失败 ${resp.code}")
                val body = resp.body ?: throw IOException("下载失败：响应为空")
                // contentLength is -1 when the server sends no length, and the progress call below
                // then reports received bytes as the total.
                val total = body.contentLength()
                body.byteStream().use { input ->
                    // 先写同目录临时文件，只有完整成功后才用不覆盖方式落到目标名。
                    FileOutputStream(tmp).use { out ->
                        val buf = ByteArray(65536)
                        var done = 0L
                        while (true) {
                            // Cancellation is checked before each read, so it takes effect within
                            // one 64 KiB block.
                            if (isCancelled()) throw IOException("已取消")
                            val n = input.read(buf)
                            if (n < 0) break
                            out.write(buf, 0, n)
                            done += n
                            onProgress(done, if (total > 0) total else done)
                        }
                    }
                }
            }
            // A cancel that arrives after the last read still stops the file from reaching its
            // final name.
            if (isCancelled()) throw IOException("已取消")
            // createNewFile fails if the name already exists, so an existing file is never
            // overwritten.
            if (!target.createNewFile()) throw IOException("目标文件已存在，请重试")
            try {
                FileInputStream(tmp).use { input ->
                    FileOutputStream(target).use { input.copyTo(it) }
                }
            } catch (e: Exception) {
                // A failed copy removes the half-written target so no truncated file is left under
                // the final name.
                target.delete()
                throw e
            }
            tmp.delete()
        } catch (e: Exception) {
            // The temp file is removed on every failure, cancellation included, and the original
            // exception is rethrown unchanged.
            tmp.delete()
            throw e
        }
    }
}
