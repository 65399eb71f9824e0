/*
 * Stand-in for the app's backend, which cannot be had here: the API hosts of net/RClient.kt (primary
 * https://www.primary-api.example/appv1/, backup https://www.backup-api.example/appv1/), state.php and renew.php on
 * https://www.api-host.example/, and the parse host that init's open.request_url names ("{host}/parse"). A small
 * working HTTP server (JDK HttpServer) on 127.0.0.1, free port; the app reaches it through the API host setting:
 * System.setProperty("yuelai.api.host", BackendServer.start()) sends https://www.NAME.example/X to BASE/NAME/X.
 * Every endpoint of net/ServiceApi.kt is served from its own store (BackendStore) and data files (BackendData).
 * Answers are ResultBean envelopes {"code","msg","advert","data"} whose data is the JSON object encrypted as
 * ThreeDESUtil.decryptDESCBC reads it (the parse host's client has no decrypting interceptor: its data goes plain).
 * Requests under /site/ and /img/ go to the sample content sites (SampleSites).
 */
package backend

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.talnodex.yuelai.net.ThreeDESUtil
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object BackendServer {
    private var server: HttpServer? = null
    private var base = ""
    private val store = BackendStore()

    @Volatile
    private var primaryDown = false

    /** The newest app version the server offers (set by [release]); null: the updateBean of init.json. */
    @Volatile
    private var release: JsonObject? = null

    /** Starts the server once (later calls return the running one) and returns its base "http://127.0.0.1:PORT". */
    @Synchronized
    fun start(): String {
        if (server != null) return base
        val s = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0)
        s.executor = Executors.newCachedThreadPool { r -> Thread(r, "backend").apply { isDaemon = true } }
        s.createContext("/") { serve(it) }
        s.start()
        server = s
        base = "http://127.0.0.1:${s.address.port}"
        return base
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
    }

    // ---------------------------------------------------------------- the server's own API (for tests)

    /** Takes the primary API host down (state.php reports it, its requests answer HTTP 503) or brings it back. */
    fun setPrimaryDown(down: Boolean) {
        primaryDown = down
    }

    /** Makes an account VIP (or not); nothing in the app calls this. */
    fun setVip(uid: Int, vip: Boolean = true) = store.setVip(uid, vip)

    /** The code that user/pass_code last "sent" to [email], not used yet. */
    fun codeSentTo(email: String): String? = store.codeSentTo(email)

    /** Publishes a new app version: init's updateBean and renew.php offer it to older clients. */
    fun release(ver: String, text: String, force: Int = 0) {
        release = JsonObject().apply {
            addProperty("force", force)
            addProperty("isupdate", 0)
            addProperty("ver", ver)
            addProperty("vers", ver)
            addProperty("date", SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(Date()))
            addProperty("text", text)
            addProperty("downurl", "")
            addProperty("websitedown", "")
        }
    }

    // ---------------------------------------------------------------- HTTP

    private fun serve(ex: HttpExchange) {
        try {
            if (SampleSites.handle(ex, base)) return
            val path = ex.requestURI.rawPath
            val q = query(ex.requestURI.rawQuery)
            when {
                path.startsWith("/primary-api/appv1/") ->
                    if (primaryDown) send(ex, 503, "text/plain; charset=utf-8", "Service Unavailable")
                    else send(ex, 200, JSON, answer(true) { api(path.removePrefix("/primary-api/appv1/"), q) })
                path.startsWith("/backup-api/appv1/") ->
                    send(ex, 200, JSON, answer(true) { api(path.removePrefix("/backup-api/appv1/"), q) })
                path == "/api-host/state.php" -> send(ex, 200, JSON, state())
                path == "/api-host/renew.php" -> send(ex, 200, JSON, renew(q).toString())
                path == "/parse/lists" -> send(ex, 200, JSON, answer(false) { episodes(q) })
                path == "/parse/" || path == "/parse" -> send(ex, 200, JSON, answer(false) { analysis(q) })
                else -> send(ex, 404, "text/plain; charset=utf-8", "Not Found")
            }
        } catch (e: Exception) {
            try {
                send(ex, 500, "text/plain; charset=utf-8", e.toString())
            } catch (ignored: Exception) {
            }
        } finally {
            ex.close()
        }
    }

    private fun query(raw: String?): Map<String, String> =
        (raw ?: "").split("&").filter { it != "" }.associate {
            URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8")
        }

    private fun send(ex: HttpExchange, code: Int, type: String, body: String) {
        val bytes = body.toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    /** The ResultBean envelope: code 1 with data (encrypted or plain), or the [Fail]'s code and msg without data. */
    private fun answer(encrypted: Boolean, data: () -> JsonObject): String {
        val out = JsonObject()
        try {
            val d = data()
            envelope(out, 1, "")
            if (encrypted) out.addProperty("data", encrypt(d.toString())) else out.add("data", d)
        } catch (f: Fail) {
            envelope(out, f.code, f.message ?: "")
        }
        return out.toString()
    }

    private fun envelope(out: JsonObject, code: Int, msg: String) {
        out.addProperty("code", code)
        out.addProperty("msg", msg)
        out.addProperty("advert", "")
    }

    /** DESede/CBC/PKCS5Padding with ThreeDESUtil's KEY and IV, Base64: what ThreeDESUtil.decryptDESCBC reads. */
    private fun encrypt(plain: String): String {
        val cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding")
        cipher.init(
            Cipher.ENCRYPT_MODE,
            SecretKeySpec(ThreeDESUtil.KEY.toByteArray(Charsets.UTF_8), "DESede"),
            IvParameterSpec(ThreeDESUtil.IV.toByteArray(Charsets.UTF_8))
        )
        return Base64.getEncoder().encodeToString(cipher.doFinal(plain.toByteArray(Charsets.UTF_8)))
    }

    // ---------------------------------------------------------------- appv1

    private fun api(name: String, q: Map<String, String>): JsonObject {
        val data = BackendData(base)
        val group = name.substringBefore("/")
        val action = name.substringAfter("/", "")
        return when (group) {
            "init" -> when (action) {
                "index" -> data.init().apply { add("updateBean", update(data, q["version"])) }
                "open" -> data.init().getAsJsonObject("open")
                "txt" -> data.agreement()
                "jiexi" -> JsonObject().apply {
                    addProperty("name", "悦来解析")
                    addProperty("url", data.init().getAsJsonObject("open").get("request_url").asString + "/?url=")
                }
                else -> throw Fail(0, "接口不存在")
            }
            "user" -> when (action) {
                "reg" -> store.register(q)
                "login" -> store.login(q)
                "index" -> store.userInfo(q)
                "pass" -> store.resetPassword(q)
                "pass_code" -> store.sendCode(q)
                "pass_edit" -> store.changePassword(q)
                "email" -> store.bindEmail(q)
                "share" -> {
                    val uid = store.uid(q)
                    val init = data.init()
                    JsonObject().apply {
                        addProperty("shareText", init.get("shareText").asString)
                        addProperty("shareUrl", init.get("shareUrl").asString + "?uid=" + uid)
                    }
                }
                else -> throw Fail(0, "接口不存在")
            }
            "book", "comic", "vod" -> when (action) {
                "source" -> list(data.rules(group))
                "web" -> list(JsonArray().apply { data.rules(group).forEach { add(site(it.asJsonObject)) } })
                "reco" -> reco(data, group, q)
                "add" -> store.add(group, q)
                "cases" -> store.entries(group, "cases", q)
                "read" -> store.entries(group, "read", q)
                "del" -> store.delete(group, q)
                "fonts" -> if (group == "book") list(data.fonts()) else throw Fail(0, "接口不存在")
                else -> throw Fail(0, "接口不存在")
            }
            "feedback" -> when (action) {
                "add" -> store.addFeedback(q)
                "index" -> store.feedbackList(q)
                "show" -> store.feedbackShow(q)
                else -> throw Fail(0, "接口不存在")
            }
            else -> throw Fail(0, "接口不存在")
        }
    }

    private fun list(array: JsonArray) = JsonObject().apply { add("list", array) }

    /** A site rule as the site list's WebSiteBean; webId is the rule id (what WebsiteListActivity hands back). */
    private fun site(rule: JsonObject) = JsonObject().apply {
        addProperty("id", rule.get("id").asInt)
        addProperty("webId", rule.get("id").asInt)
        addProperty("url", rule.get("url")?.asString ?: "")
        addProperty("name", rule.get("name")?.asString ?: "")
        addProperty("web_source", rule.get("name")?.asString ?: "")
        addProperty("web_state", rule.get("init")?.asInt ?: 0)
        addProperty("web_score", rule.get("star")?.asInt ?: 0)
        for (key in SITE_KEYS) {
            rule.get(key)?.let { add(key, it) }
        }
    }

    /** Up to `size` sample titles of the kind, leaving out those already on the user's cloud shelf. */
    private fun reco(data: BackendData, kind: String, q: Map<String, String>): JsonObject {
        val size = q["size"]?.toIntOrNull() ?: 10
        val onShelf = store.shelfNames(kind, q)
        val array = JsonArray()
        for (t in data.titles(kind).filter { it.name !in onShelf }.take(size)) {
            array.add(JsonObject().apply {
                addProperty("web_id", t.webId)
                addProperty("book_read_type", when (kind) { "comic" -> 2; "vod" -> 3; else -> 1 })
                addProperty("name", t.name)
                addProperty("book_img", t.cover)
                addProperty("author", t.author)
                addProperty("classify", t.category)
                addProperty("describe", t.intro)
                addProperty("book_state", t.state)
                addProperty("book_source", t.siteName)
                addProperty("web_url", t.siteUrl)
                addProperty("bookUrl", "${t.siteUrl}/${if (kind == "vod") "vod" else "book"}/${t.id}")
            })
        }
        return list(array)
    }

    // ---------------------------------------------------------------- version, state

    /** The current release as UpdateBean, isupdate 2 when it is newer than [clientVersion] (default: init.json's). */
    private fun update(data: BackendData, clientVersion: String?): JsonObject {
        val shipped = data.init().getAsJsonObject("updateBean")
        val current = (release ?: shipped).deepCopy()
        val newer = compare(current.get("ver").asString, clientVersion ?: shipped.get("ver").asString) > 0
        current.addProperty("isupdate", if (newer) 2 else 0)
        return current
    }

    /**
     * renew.php: a bare RenewBean. rdatas = the encrypted UpdateBean when the current release is newer than the
     * client's `version` (the app sends none: then the version init.json ships), else no rdatas.
     */
    private fun renew(q: Map<String, String>): JsonObject {
        val update = update(BackendData(base), q["version"])
        val out = JsonObject()
        if (update.get("isupdate").asInt == 2) out.addProperty("rdatas", encrypt(update.toString()))
        return out
    }

    /** state.php: code 0 with msg "success" while the primary host is up (the app reads only fail(msg)). */
    private fun state(): String {
        val out = JsonObject()
        envelope(out, 0, if (primaryDown) "主域名不可用" else "success")
        out.addProperty("data", encrypt(JsonObject().apply { addProperty("state", if (primaryDown) 0 else 1) }.toString()))
        return out.toString()
    }

    private fun compare(a: String, b: String): Int {
        val x = a.split(Regex("[^0-9]+")).filter { it != "" }.map { it.toInt() }
        val y = b.split(Regex("[^0-9]+")).filter { it != "" }.map { it.toInt() }
        for (i in 0 until maxOf(x.size, y.size)) {
            val c = x.getOrElse(i) { 0 }.compareTo(y.getOrElse(i) { 0 })
            if (c != 0) return c
        }
        return 0
    }

    // ---------------------------------------------------------------- parse host (request_url)

    /** lists: the episodes of a sample video, by its page `url` or its `name` / `vod_name`. */
    private fun episodes(q: Map<String, String>): JsonObject {
        val url = q["url"] ?: ""
        val name = q["name"] ?: q["vod_name"] ?: ""
        val title = BackendData(base).titles("vod").firstOrNull {
            (url != "" && url.trimEnd('/') == "${it.siteUrl}/vod/${it.id}") || (name != "" && it.name == name)
        } ?: throw Fail(0, "没有找到该影片")
        val array = JsonArray()
        title.episodes.forEachIndexed { i, episode ->
            array.add(JsonObject().apply {
                addProperty("name", episode)
                addProperty("url", "${title.siteUrl}/play/${title.id}/${i + 1}")
            })
        }
        return list(array)
    }

    /** ".": resolves an episode address (`url`) of a sample video to its name and play address. */
    private fun analysis(q: Map<String, String>): JsonObject {
        val url = q["url"] ?: ""
        if (url == "") throw Fail(0, "请传入url")
        for (title in BackendData(base).titles("vod")) {
            val n = url.removePrefix("${title.siteUrl}/play/${title.id}/").takeIf { it != url }?.toIntOrNull() ?: continue
            val episode = title.episodes.getOrNull(n - 1) ?: continue
            return JsonObject().apply {
                addProperty("name", "${title.name} $episode")
                addProperty("url", url)
            }
        }
        throw Fail(0, "解析失败")
    }

    private const val JSON = "application/json; charset=utf-8"

    /** WebSiteBean fields that a rule carries under the same name. */
    private val SITE_KEYS = listOf(
        "header", "decryption", "chaperoned", "title_rule", "chapter_list_rule", "chapter_list_rule_standby",
        "chapter_list_rule_exclude", "list_rules_one", "chapter_get_types", "chapter_get_typesimg", "chapter_get_order",
        "backup_chapter_order", "chapter_list_javascript", "js_get_content", "content_rule", "content_period_rule",
        "content_next_rule", "comic_content_next_rule", "comic_name_next_rule", "comic_replacedurl_rule",
        "comic_replaceurl_rule", "cdn_acceleration"
    )
}
