// Stand-in for the app's backend, for tests and local runs: the REST side in memory – accounts,
// community posts, PC-by-code uploads, relay slots and the file store behind the PUT/GET urls.
package com.alvelix.transfer.stub

import java.security.MessageDigest
import java.security.SecureRandom
import okhttp3.HttpUrl
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

internal class Rest(private val base: () -> String) {
    private class Slot(val size: Long) { var data: ByteArray? = null }
    private class User(val id: Long, var name: String, val salt: String, val hash: String, val at: Long)
    private class Item(val id: Long, val key: String, val name: String, val size: Long, val cat: String,
                       val desc: String, var owner: String, val ownerId: Long, val at: Long) {
        var downloads = 0L; var status = "approved"; var note = ""
    }
    private class PcFile(val id: String, val token: String, val name: String, val size: Long, val key: String, val uploadKey: String) {
        var done = false
    }
    private class PcRoom(var from: String) { var total = 0; val files = ArrayList<PcFile>() }

    private val rnd = SecureRandom()
    private val slots = HashMap<String, Slot>()
    private val users = ArrayList<User>()
    private val tokens = HashMap<String, User>()
    private val items = LinkedHashMap<Long, Item>()
    private val committed = HashSet<String>()
    private val pcRooms = HashMap<String, PcRoom>()
    private var nextId = 1L
    private var release = JSONObject()
    private val knownCats = listOf("工具/安装包", "视频/影视资源", "音乐/流行歌曲", "文档/电子书", "压缩包/资料合集", "图片/壁纸", "其他/未分类")

    val hasRelease get() = release.has("url")

    @Synchronized fun setRelease(version: String, code: Int, notes: String, apk: ByteArray) {
        val key = slot("apk", apk.size.toLong()).also { slots[it]!!.data = apk }
        release = JSONObject().put("version", version).put("code", code).put("size", apk.size).put("notes", notes).put("url", url(key))
    }

    /** Answers a JSONObject (sent as JSON) or a ByteArray (a file body). */
    @Synchronized fun route(method: String, u: HttpUrl, auth: String?, raw: Buffer): Any {
        val b by lazy { runCatching { JSONObject(raw.clone().readUtf8()) }.getOrDefault(JSONObject()) }
        val q = { n: String -> u.queryParameter(n).orEmpty().trim() }
        val me by lazy { auth?.let { tokens[tokenOf(it)] } ?: fail(401, "登录已失效，请重新登录") }
        val s = List(4) { u.pathSegments.getOrNull(it) ?: "-" }
        return when ("$method ${u.encodedPath}") {
            "PUT /files/${s[1]}" -> put(s[1], raw.readByteArray())
            "GET /files/${s[1]}" -> slots[s[1]]?.data ?: fail(404, "文件不存在")
            "GET /dl/${s[1]}" -> item(s[1]).let { slots[it.key]?.data?.also { _ -> it.downloads++ } ?: fail(404, "文件不存在") }
            "POST /api/user/register" -> register(b.optString("name").trim(), b.optString("pass"))
            "POST /api/user/login" -> login(b.optString("name").trim(), b.optString("pass"))
            "GET /api/user/me" -> JSONObject().put("user", stats(me))
            "POST /api/user/nick" -> nick(me, b.optString("name").trim())
            "POST /api/user/logout" -> { tokens.remove(tokenOf(auth!!), me); ok() }
            "GET /api/version" -> if (hasRelease) release else fail(404, "暂无版本信息")
            "GET /api/community/config" -> ok().put("categories", JSONArray(cats())).put("page_size", 20).put("udp_pair", true)
            "POST /api/community/presign" -> upload("c", b).let { JSONObject().put("url", url(it)).put("key", it) }
            "POST /api/community/commit" -> commit(b, auth?.let { tokens[tokenOf(it)] })
            "GET /api/community/items" -> list(listed().filter { i -> q("q").let { it.isEmpty() || i.name.contains(it, true) || i.desc.contains(it, true) } }
                .filter { q("category").let { c -> c.isEmpty() || it.cat == c || it.cat.substringBefore('/') == c } }
                .sortedWith(if (q("sort") == "hot") hot else new), q("page").toIntOrNull() ?: 1, q("size").toIntOrNull() ?: 20)
            "GET /api/community/mine" -> list(items.values.filter { it.ownerId == me.id }.sortedWith(new), 1, Int.MAX_VALUE)
            "GET /api/community/categories" -> categories()
            "GET /api/community/items/${s[3]}/url" -> JSONObject().put("url", "${base()}/dl/${item(s[3]).id}")
            "POST /api/community/items/${s[3]}/owner" -> owner(item(s[3]), me, b.optString("action"))
            "POST /api/pc/upload" -> pcUpload(b)
            "POST /api/pc/done" -> pcDone(b)
            "GET /api/pc/list" -> pcList(q("code"))
            "POST /api/relay/prepare" -> {
                if (b.optString("code").isBlank() || b.optString("dev").isBlank()) fail(400, "缺少配对码或设备标识")
                upload("r", b).let { JSONObject().put("url", url(it)).put("key", it) }
            }
            "GET /api/relay/url" -> q("key").takeIf { it.startsWith("r-") && slots[it]?.data != null }
                ?.let { JSONObject().put("url", url(it)) } ?: fail(404, "中转文件不存在或还没传完")
            else -> fail(404, "接口不存在")
        }
    }

    private fun tokenOf(auth: String) = auth.removePrefix("Bearer ").trim()
    private fun ok() = JSONObject().put("ok", true)
    private fun hex(n: Int) = ByteArray(n).also { rnd.nextBytes(it) }.joinToString("") { "%02x".format(it) }
    private fun url(key: String) = "${base()}/files/$key"
    private fun slot(prefix: String, size: Long) = "$prefix-${hex(12)}".also { slots[it] = Slot(size) }
    private fun item(id: String) = items[id.toLongOrNull() ?: 0] ?: fail(404, "内容不存在")
    private fun hash(salt: String, pass: String) =
        MessageDigest.getInstance("SHA-256").digest((salt + pass).toByteArray()).joinToString("") { "%02x".format(it) }

    /** A new PUT slot for a body carrying name and size. */
    private fun upload(prefix: String, b: JSONObject): String {
        if (b.optString("name").isBlank()) fail(400, "文件名不能为空")
        return slot(prefix, b.optLong("size", -1).takeIf { it >= 0 } ?: fail(400, "文件大小无效"))
    }

    private fun put(key: String, bytes: ByteArray): JSONObject {
        val slot = slots[key] ?: fail(404, "上传地址无效")
        if (slot.size >= 0 && slot.size != bytes.size.toLong()) fail(400, "文件大小不符")
        slot.data = bytes
        return ok()
    }

    // ---- accounts ----
    private fun userJson(u: User) = JSONObject().put("id", u.id).put("name", u.name).put("created_at", u.at)

    private fun signedIn(u: User) = hex(24).let { tokens[it] = u; JSONObject().put("token", it).put("user", userJson(u)) }

    private fun checkName(name: String, u: User?) {
        if (name.length !in 2..16) fail(400, "用户名需 2 到 16 个字符")
        if (users.any { it.name == name && it !== u }) fail(409, "用户名已存在")
    }

    private fun register(name: String, pass: String): JSONObject {
        checkName(name, null)
        if (pass.length < 6) fail(400, "密码至少 6 位")
        val salt = hex(8)
        return signedIn(User(nextId++, name, salt, hash(salt, pass), System.currentTimeMillis()).also { users.add(it) })
    }

    private fun login(name: String, pass: String): JSONObject {
        val u = users.firstOrNull { it.name == name } ?: fail(400, "用户不存在")
        if (hash(u.salt, pass) != u.hash) fail(400, "密码错误")
        return signedIn(u)
    }

    private fun stats(u: User) = items.values.filter { it.ownerId == u.id }.let { own ->
        userJson(u).put("posts", own.size).put("approved", own.count { it.status == "approved" })
            .put("downloads", own.sumOf { it.downloads }).put("bytes", own.sumOf { it.size })
    }

    private fun nick(u: User, name: String): JSONObject {
        checkName(name, u)
        u.name = name
        items.values.filter { it.ownerId == u.id }.forEach { it.owner = name }
        return ok().put("user", userJson(u))
    }

    // ---- community ----
    private fun commit(b: JSONObject, u: User?): JSONObject {
        val key = b.optString("key")
        val name = b.optString("name").trim()
        val data = slots[key]?.data
        if (!key.startsWith("c-") || data == null) fail(400, "文件未上传")
        if (name.isEmpty()) fail(400, "文件名不能为空")
        if (!committed.add(key)) fail(409, "该文件已提交")
        val owner = u?.name ?: b.optString("owner").trim().ifEmpty { "匿名" }
        val it = Item(nextId++, key, name, data.size.toLong(), b.optString("category").trim().ifEmpty { "其他/未分类" },
            b.optString("desc"), owner, u?.id ?: 0, System.currentTimeMillis())
        items[it.id] = it
        return ok().put("id", it.id).put("status", it.status)
    }

    private val new = compareByDescending<Item> { it.at }.thenByDescending { it.id }
    private val hot = compareByDescending<Item> { it.downloads }.then(new)
    private fun listed() = items.values.filter { it.status == "approved" }
    private fun cats() = (knownCats + listed().map { it.cat }).distinct()

    /** One page of [found]; rank is the place in the "hot" order among listed items. */
    private fun list(found: List<Item>, page: Int, size: Int): JSONObject {
        val per = size.coerceIn(1, if (size == Int.MAX_VALUE) size else 100)
        val p = page.coerceAtLeast(1)
        val rank = listed().sortedWith(hot).withIndex().associate { (i, it) -> it.id to i + 1 }
        val arr = JSONArray()
        found.drop((p - 1) * per).take(per).forEach {
            arr.put(JSONObject().put("id", it.id).put("name", it.name).put("size", it.size)
                .put("kind", it.name.substringAfterLast('.', "").lowercase()).put("category", it.cat).put("desc", it.desc)
                .put("owner", it.owner).put("downloads", it.downloads).put("created_at", it.at)
                .put("rank", rank[it.id] ?: 0).put("status", it.status).put("note", it.note))
        }
        return JSONObject().put("items", arr).put("page", p).put("pages", maxOf(1, ((found.size + per - 1L) / per).toInt()))
    }

    private fun categories(): JSONObject {
        val tree = LinkedHashMap<String, LinkedHashSet<String>>()
        cats().forEach { c -> tree.getOrPut(c.substringBefore('/')) { LinkedHashSet() }.apply { if ('/' in c) add(c.substringAfter('/')) } }
        return JSONObject().put("categories", JSONArray(tree.map { (top, kids) ->
            JSONObject().put("name", top).put("children", JSONArray(kids.map { JSONObject().put("name", it) }))
        }))
    }

    private fun owner(it: Item, u: User, action: String): JSONObject {
        if (it.ownerId != u.id) fail(403, "只能管理自己的发布")
        when (action) {
            "unlist" -> { it.status = "unlisted"; it.note = "已下架" }
            "relist" -> { it.status = "pending"; it.note = "等待审核" }
            "delete" -> { items.remove(it.id); slots.remove(it.key); it.status = "deleted" }
            else -> fail(400, "未知操作")
        }
        return ok().put("status", it.status)
    }

    // ---- PC by code ----
    private fun pcUpload(b: JSONObject): JSONObject {
        val code = b.optString("code").trim()
        if (code.isEmpty()) fail(400, "缺少配对码")
        val from = b.optString("from").ifEmpty { "pc" }
        val room = pcRooms.getOrPut(code) { PcRoom(from) }.also { it.from = from }
        room.total = maxOf(room.total, b.optInt("total", 1))
        val retry = b.optString("retry_id")
        val key = b.optString("upload_key")
        val f = room.files.firstOrNull { retry.isNotEmpty() && it.id == retry && it.token == b.optString("token") }
            ?: room.files.firstOrNull { key.isNotEmpty() && it.uploadKey == key }
            ?: upload("p", b).let { PcFile(hex(8), hex(16), b.optString("name").trim(), b.optLong("size"), it, key) }.also { room.files.add(it) }
        return JSONObject().put("id", f.id).put("token", f.token).put("url", url(f.key)).put("done", f.done)
    }

    private fun pcDone(b: JSONObject): JSONObject {
        val room = pcRooms[b.optString("code").trim()] ?: fail(404, "配对码不存在")
        val f = room.files.firstOrNull { it.id == b.optString("id") } ?: fail(404, "文件不存在")
        if (f.token != b.optString("token")) fail(403, "上传凭证无效")
        if (slots[f.key]?.data == null) fail(400, "文件还没传完")
        f.done = true
        return ok()
    }

    private fun pcList(code: String): JSONObject {
        val room = pcRooms[code] ?: fail(404, "配对码不存在")
        val done = room.files.filter { it.done }
        return JSONObject().put("files", JSONArray(done.map { JSONObject().put("name", it.name).put("url", url(it.key)).put("size", it.size) }))
            .put("complete", room.total > 0 && done.size >= room.total).put("from", room.from).put("total", room.total)
    }
}
