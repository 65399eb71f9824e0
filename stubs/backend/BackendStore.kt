/*
 * Stand-in for the app backend's database (which cannot be had here): an in-memory store of accounts and their
 * tokens, password codes ("sent" e-mails), cloud shelves and reading records per type, and feedback. Every answer
 * is computed from the request's parameters and this store; a failure is a [Fail] (code 0 with the message the
 * app shows, code -1 when the token does not identify a user). VIP is off for every account unless a test sets it.
 */
package backend

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlin.random.Random

/** A failed call: [code] and message go into the answer's envelope. */
class Fail(val code: Int, msg: String) : Exception(msg)

class BackendStore {
    private class Account(val uid: Int, val username: String, var password: String, var email: String)

    private class Entry(
        val id: Long, val name: String, var pic: String, var webId: Int, var chapterUrl: String,
        var chapterName: String, var chapterXid: Int, var chapterPage: Int, var time: Long
    )

    private class Feedback(val id: Int, val owner: String, val content: String, val addTime: String)

    private class Code(val code: String, val key: String)

    private val accounts = ArrayList<Account>()
    private val tokens = HashMap<String, Int>()
    private val vips = HashSet<Int>()
    private val codes = HashMap<String, Code>()
    private val shelves = HashMap<String, MutableList<Entry>>()
    private val feedbacks = ArrayList<Feedback>()
    private var nextUid = 10001
    private var nextEntry = 1L
    private var nextFeedback = 1

    // ---------------------------------------------------------------- users

    @Synchronized
    fun register(q: Map<String, String>): JsonObject {
        val username = q["username"]?.trim() ?: ""
        val password = q["password"] ?: ""
        if (username == "" || password == "") throw Fail(0, "请输入账号和密码")
        if (accounts.any { it.username == username }) throw Fail(0, "该账号已注册")
        val email = q["email"]?.trim() ?: ""
        if (email != "" && accounts.any { it.email == email }) throw Fail(0, "该邮箱已被绑定")
        val account = Account(nextUid++, username, hash(password), email)
        accounts.add(account)
        return userJson(account, newToken(account))
    }

    @Synchronized
    fun login(q: Map<String, String>): JsonObject {
        val username = q["username"]?.trim() ?: ""
        val password = q["password"] ?: ""
        if (username == "" || password == "") throw Fail(0, "请输入账号和密码")
        val account = accounts.firstOrNull { it.username == username } ?: throw Fail(0, "账号不存在")
        if (account.password != hash(password)) throw Fail(0, "密码错误")
        return userJson(account, newToken(account))
    }

    @Synchronized
    fun userInfo(q: Map<String, String>): JsonObject = userJson(auth(q), q["token"]!!)

    /** Binds (or changes) the e-mail of the token's account. */
    @Synchronized
    fun bindEmail(q: Map<String, String>): JsonObject {
        val account = auth(q)
        val email = q["email"]?.trim() ?: ""
        if (email == "") throw Fail(0, "请输入邮箱")
        if (accounts.any { it.email == email && it !== account }) throw Fail(0, "该邮箱已被绑定")
        account.email = email
        return userJson(account, q["token"]!!)
    }

    /** "Sends" a 6-digit code to the account bound to `email`; the answer carries the code's key, not the code. */
    @Synchronized
    fun sendCode(q: Map<String, String>): JsonObject {
        val email = q["email"]?.trim() ?: ""
        if (email == "") throw Fail(0, "请输入邮箱")
        if (accounts.none { it.email == email }) throw Fail(0, "该邮箱未绑定账号")
        val code = Code(String.format(Locale.ROOT, "%06d", Random.nextInt(1_000_000)), UUID.randomUUID().toString())
        codes[email] = code
        return JsonObject().apply { addProperty("email", email); addProperty("key", code.key) }
    }

    /** The code last sent to [email] and not used yet (the test's view of the mailbox). */
    @Synchronized
    fun codeSentTo(email: String): String? = codes[email]?.code

    /** user/pass: forgotten password, by e-mail + code; sets the new password and logs in. */
    @Synchronized
    fun resetPassword(q: Map<String, String>): JsonObject {
        val email = q["email"]?.trim() ?: ""
        val account = accounts.firstOrNull { email != "" && it.email == email } ?: throw Fail(0, "该邮箱未绑定账号")
        val password = q["password"] ?: ""
        if (password == "") throw Fail(0, "请输入新密码")
        useCode(email, q)
        account.password = hash(password)
        return userJson(account, newToken(account))
    }

    /** user/pass_edit: the logged-in user changes the password with the code sent to the bound e-mail. */
    @Synchronized
    fun changePassword(q: Map<String, String>): JsonObject {
        val account = auth(q)
        if (account.email == "") throw Fail(0, "请先绑定邮箱")
        val password = q["password"] ?: ""
        if (password == "") throw Fail(0, "请输入新密码")
        useCode(account.email, q)
        account.password = hash(password)
        return JsonObject().apply { addProperty("uid", account.uid) }
    }

    @Synchronized
    fun setVip(uid: Int, vip: Boolean) {
        if (vip) vips.add(uid) else vips.remove(uid)
    }

    /** The uid that the request's token identifies; code -1 when there is none. */
    @Synchronized
    fun uid(q: Map<String, String>): Int = auth(q).uid

    private fun auth(q: Map<String, String>): Account {
        val token = q["token"] ?: ""
        if (token == "") throw Fail(-1, "请先登录")
        val uid = tokens[token]
        if (uid == null || (q["uid"] != null && q["uid"] != uid.toString())) throw Fail(-1, "登录已失效，请重新登录")
        return accounts.first { it.uid == uid }
    }

    private fun useCode(email: String, q: Map<String, String>) {
        val code = codes[email]
        if (code == null || code.code != q["code"] || (q["key"] != null && q["key"] != code.key)) {
            throw Fail(0, "验证码错误")
        }
        codes.remove(email)
    }

    private fun newToken(account: Account): String {
        val token = UUID.randomUUID().toString().replace("-", "")
        tokens[token] = account.uid
        return token
    }

    private fun userJson(account: Account, token: String) = JsonObject().apply {
        addProperty("id", account.uid)
        addProperty("uid", account.uid)
        addProperty("token", token)
        addProperty("vip", if (account.uid in vips) 1 else 0)
        addProperty("icon", "")
        addProperty("username", account.username)
        addProperty("email", account.email)
    }

    private fun hash(password: String): String =
        MessageDigest.getInstance("SHA-256").digest(password.toByteArray()).joinToString("") { "%02x".format(it) }

    // ---------------------------------------------------------------- shelves and reading records

    /**
     * book|comic|vod/add: `type` "cases" (cloud shelf, the default) or "read" (reading record); the entry is
     * keyed by its name (book_name, comic_name, vod_name), so adding it again updates its progress.
     */
    @Synchronized
    fun add(kind: String, q: Map<String, String>): JsonObject {
        val list = list(auth(q).uid, kind, q["type"])
        val name = q["${kind}_name"]?.trim() ?: ""
        if (name == "") throw Fail(0, "名称不能为空")
        val old = list.firstOrNull { it.name == name }
        val entry = old ?: Entry(nextEntry++, name, "", 0, "", "", 0, 0, 0)
        entry.pic = q["${kind}_pic"] ?: entry.pic
        entry.webId = q["web_id"]?.toIntOrNull() ?: entry.webId
        entry.chapterUrl = q["chapter_url"] ?: entry.chapterUrl
        entry.chapterName = q["chapter_name"] ?: entry.chapterName
        entry.chapterXid = q["chapter_xid"]?.toIntOrNull() ?: entry.chapterXid
        entry.chapterPage = q["chapter_page"]?.toIntOrNull() ?: entry.chapterPage
        entry.time = System.currentTimeMillis()
        list.remove(entry)
        list.add(0, entry)
        return itemJson(kind, entry)
    }

    /** book|comic|vod/cases (which = "cases") and /read (which = "read"): newest first. */
    @Synchronized
    fun entries(kind: String, which: String, q: Map<String, String>): JsonObject {
        val array = JsonArray()
        for (entry in list(auth(q).uid, kind, which)) {
            array.add(if (kind == "vod") itemJson(kind, entry) else bookJson(kind, entry))
        }
        return JsonObject().apply { add("list", array) }
    }

    /** book|comic|vod/del: `type` as for add; `name` is one name or a JSON-style array (["A", "B"]). */
    @Synchronized
    fun delete(kind: String, q: Map<String, String>): JsonObject {
        val list = list(auth(q).uid, kind, q["type"])
        val raw = q["name"]?.trim() ?: ""
        val names = if (raw.startsWith("[")) JsonParser.parseString(raw).asJsonArray.map { it.asString } else listOf(raw)
        val removed = list.filter { it.name in names }
        if (removed.isEmpty()) throw Fail(0, "没有找到要删除的记录")
        list.removeAll(removed)
        return itemJson(kind, removed[0])
    }

    /** The names on the cloud shelf of [kind] of the user the request identifies (none when not logged in). */
    @Synchronized
    fun shelfNames(kind: String, q: Map<String, String>): Set<String> {
        val uid = tokens[q["token"] ?: ""] ?: return emptySet()
        return list(uid, kind, "cases").map { it.name }.toSet()
    }

    private fun list(uid: Int, kind: String, type: String?): MutableList<Entry> {
        val which = type ?: "cases"
        if (which != "cases" && which != "read") throw Fail(0, "type参数错误")
        return shelves.getOrPut("$uid/$kind/$which") { ArrayList() }
    }

    /** What add/del answer: BookBean (book), ComicBean (comic), VideoBean (vod). */
    private fun itemJson(kind: String, e: Entry): JsonObject = when (kind) {
        "comic" -> JsonObject().apply {
            addProperty("id", e.id)
            addProperty("web_id", e.webId)
            addProperty("name", e.name)
            addProperty("comicPic", e.pic)
            addProperty("chapter_url", e.chapterUrl)
            addProperty("read_xid", e.chapterXid)
            addProperty("read_page", e.chapterPage)
        }
        "vod" -> JsonObject().apply {
            addProperty("id", e.id)
            addProperty("web_id", e.webId)
            addProperty("vod_name", e.name)
            addProperty("vod_pic", e.pic)
            addProperty("chapter_url", e.chapterUrl)
            addProperty("chapter_name", e.chapterName)
            addProperty("chapter_xid", e.chapterXid)
        }
        else -> bookJson(kind, e)
    }

    /** A shelf or record entry as BookBean (the book and comic lists). */
    private fun bookJson(kind: String, e: Entry) = JsonObject().apply {
        addProperty("id", e.id)
        addProperty("web_id", e.webId)
        addProperty("book_read_type", if (kind == "comic") 2 else 1)
        addProperty("name", e.name)
        addProperty("book_img", e.pic)
        addProperty("chapter_url", e.chapterUrl)
        addProperty("new_chapter", e.chapterName)
        addProperty("chapter_index", e.chapterXid)
        addProperty("page_index", e.chapterPage)
        addProperty("newest_time", time(e.time))
    }

    // ---------------------------------------------------------------- feedback

    /** feedback/add: `content`; it belongs to the logged-in user, or else to the device (`deviceid`). */
    @Synchronized
    fun addFeedback(q: Map<String, String>): JsonObject {
        val content = q["content"]?.trim() ?: ""
        if (content == "") throw Fail(0, "请输入反馈内容")
        val feedback = Feedback(nextFeedback++, owner(q), content, time(System.currentTimeMillis()))
        feedbacks.add(feedback)
        return feedbackJson(feedback)
    }

    /** feedback/index: the requester's feedback, newest first. */
    @Synchronized
    fun feedbackList(q: Map<String, String>): JsonObject {
        val owner = owner(q)
        val array = JsonArray()
        feedbacks.filter { it.owner == owner }.reversed().forEach { array.add(feedbackJson(it)) }
        return JsonObject().apply { add("list", array) }
    }

    /** feedback/show: one of the requester's feedback by `id`. */
    @Synchronized
    fun feedbackShow(q: Map<String, String>): JsonObject {
        val id = q["id"]?.toIntOrNull()
        val owner = owner(q)
        return feedbackJson(feedbacks.firstOrNull { it.id == id && it.owner == owner } ?: throw Fail(0, "反馈不存在"))
    }

    private fun owner(q: Map<String, String>): String =
        tokens[q["token"] ?: ""]?.let { "user:$it" } ?: "device:${q["deviceid"] ?: ""}"

    private fun feedbackJson(f: Feedback) = JsonObject().apply {
        addProperty("id", f.id)
        addProperty("content", f.content)
        addProperty("reply", "")
        addProperty("add_time", f.addTime)
    }

    private fun time(ms: Long): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(Date(ms))
}
