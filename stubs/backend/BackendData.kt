/*
 * Stand-in for the data behind the app's backend (which cannot be had here): the start-up config, agreement
 * texts, reader fonts and site rules it hands out, and the sample titles its lists are made from. Read on every
 * request from stubs/backend/data/ (relative to the project root, where the tests and the start command run):
 * init.json, agreement.json, fonts.json, rules_book.json / rules_comic.json / rules_video.json, and the sample
 * sites' sites/novel.json, comic.json, video.json ({"sites":[{path,name,books}], "books":[{id,name,...}]}).
 * The placeholders {host} (the server's base) and {imghost} (the same port on "localhost") are filled in here.
 */
package backend

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File

class BackendData(private val base: String) {

    /** A sample title as the lists give it, with the first sample site that carries it. */
    class Title(
        val id: Int, val name: String, val author: String, val category: String, val state: String,
        val intro: String, val cover: String, val siteName: String, val siteUrl: String, val webId: Int,
        val episodes: List<String>
    )

    private fun text(name: String): String? {
        val file = File(DIR, name)
        if (!file.isFile) return null
        return file.readText().replace("{host}", base).replace("{imghost}", base.replace("127.0.0.1", "localhost"))
    }

    private fun json(name: String): JsonElement? = text(name)?.let { JsonParser.parseString(it) }

    fun init(): JsonObject = json("init.json")!!.asJsonObject

    fun agreement(): JsonObject = json("agreement.json")!!.asJsonObject

    fun fonts(): JsonArray = json("fonts.json")!!.asJsonArray

    /** The site rules (WebsiteRuleBean JSON) of one kind; none when the rules file is missing. */
    fun rules(kind: String): JsonArray = json("rules_${RULES[kind]}.json")?.asJsonArray ?: JsonArray()

    /** The sample titles of one kind, each with the first sample site that carries it and that site's rule id. */
    fun titles(kind: String): List<Title> {
        val file = SITES[kind]!!
        val data = (json("sites/$file.json") ?: JsonParser.parseString(FALLBACK[file]!!)).asJsonObject
        val rules = rules(kind).map { it.asJsonObject }
        val out = ArrayList<Title>()
        for (b in data.getAsJsonArray("books")) {
            val book = b.asJsonObject
            val id = book.get("id").asInt
            val site = data.getAsJsonArray("sites").map { it.asJsonObject }
                .firstOrNull { s -> s.getAsJsonArray("books").any { it.asInt == id } } ?: continue
            val siteUrl = "$base/site/${site.get("path").asString}"
            val rule = rules.firstOrNull { it.get("url")?.asString?.trimEnd('/') == siteUrl }
            out.add(
                Title(
                    id, str(book, "name"), str(book, "author"), str(book, "category"), str(book, "state"),
                    str(book, "intro"), "$base/img/cover/$file/$id.png", site.get("name").asString, siteUrl,
                    rule?.get("id")?.asInt ?: 0,
                    book.getAsJsonArray("episodes")?.map { it.asString } ?: emptyList()
                )
            )
        }
        return out
    }

    private fun str(o: JsonObject, key: String): String = o.get(key)?.asString ?: ""

    companion object {
        val DIR = File("stubs/backend/data")
        private val RULES = mapOf("book" to "book", "comic" to "comic", "vod" to "video")
        private val SITES = mapOf("book" to "novel", "comic" to "comic", "vod" to "video")

        /** Own small title lists, used only while the sample sites' data files are absent. */
        private val FALLBACK = mapOf(
            "novel" to """{"sites":[{"path":"novel","name":"悦来书屋","books":[1,2,3]}],"books":[
                {"id":1,"name":"青云志异","author":"林清风","category":"仙侠","state":"连载中","intro":"少年误入青云山，拜入没落剑宗。"},
                {"id":2,"name":"长街旧事","author":"苏晚","category":"都市","state":"已完结","intro":"一条老街上的几户人家。"},
                {"id":3,"name":"青灯夜话","author":"墨白","category":"悬疑","state":"连载中","intro":"古寺青灯下的夜谈。"}]}""",
            "comic" to """{"sites":[{"path":"comic","name":"悦来漫画","books":[1,2]}],"books":[
                {"id":1,"name":"星海漫游","author":"北辰","category":"科幻","state":"连载中","intro":"老旧货运飞船上的一群船员。"},
                {"id":2,"name":"猫咪侦探社","author":"小鱼干","category":"搞笑","state":"已完结","intro":"三只流浪猫开了一家侦探社。"}]}""",
            "video" to """{"sites":[{"path":"video","name":"悦来影视","books":[1,2]}],"books":[
                {"id":1,"name":"山海行记","author":"周远","category":"纪录片","state":"更新至第3集","intro":"跟着几位普通人走过一年四季。","episodes":["第01集","第02集","第03集"]},
                {"id":2,"name":"山城暮色","author":"林夕","category":"剧情","state":"已完结","intro":"山城小面馆里的三代人。","episodes":["第01集","第02集"]}]}"""
        )
    }
}
