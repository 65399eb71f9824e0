/*
 * Stand-in for the content sites that the backend's site rules (bean/WebsiteRuleBean, served from
 * stubs/backend/data/rules_book.json, rules_comic.json, rules_video.json) point the app at; the real sites
 * cannot be had here. Three small sites, reached through the backend stand-in's port:
 *   a novel site (two sources: /site/novel, /site/novel2), a comic site (/site/comic) whose page images come
 *   from an image host (same port, host name "localhost") that encrypts them the way the comic rule's
 *   `decryption` map says, and a video site (/site/video).
 * No page is canned: each one is computed for the request from the data files in stubs/backend/data/sites/
 * (novel.json, comic.json, video.json and the PNGs in img/), read from the project root on every request.
 */
package backend

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import java.io.File
import java.net.URLDecoder
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object SampleSites {
    private val dataDir = File("stubs/backend/data/sites")
    private val comicRules = File("stubs/backend/data/rules_comic.json")
    private val kinds = listOf("novel", "comic", "video")

    /** One data file: the sites of one kind and the titles they carry. */
    private class SiteData {
        var sites: List<Site> = emptyList()
        var books: List<Book> = emptyList()
    }

    private class Site {
        var path = ""
        var name = ""
        var referer = false // its search answers only with its own address as Referer
        var books: List<Int> = emptyList()
    }

    private class Book {
        var id = 0
        var name = ""
        var author = ""
        var category = ""
        var state = ""
        var update = ""
        var cover = ""
        var intro = ""
        var chapters: List<Chapter> = emptyList()
        var episodes: List<String> = emptyList()
    }

    private class Chapter {
        var title = ""
        var pages: List<List<String>> = emptyList() // novel: the paragraphs of each page
        var images: List<String> = emptyList()      // comic: one image file per page
    }

    /**
     * Answers a request under /site/ or /img/ and returns true; any other path is left to the caller (false).
     * [base] is "http://127.0.0.1:PORT"; the image host is the same port on "localhost".
     */
    fun handle(ex: HttpExchange, base: String): Boolean {
        val path = ex.requestURI.path
        when {
            path.startsWith("/site/") -> sitePage(ex, base, path.removePrefix("/site/").trimEnd('/').split("/"))
            path.startsWith("/img/") -> image(ex, path.removePrefix("/img/").split("/"))
            else -> return false
        }
        return true
    }

    private fun load(kind: String): SiteData =
        Gson().fromJson(File(dataDir, "$kind.json").readText(), SiteData::class.java)

    private fun sitePage(ex: HttpExchange, base: String, parts: List<String>) {
        for (kind in kinds) {
            val data = load(kind)
            val site = data.sites.firstOrNull { it.path == parts[0] } ?: continue
            val siteUrl = "$base/site/${site.path}"
            val books = site.books.mapNotNull { id -> data.books.firstOrNull { it.id == id } }
            val book = parts.getOrNull(2)?.toIntOrNull()?.let { id -> books.firstOrNull { it.id == id } }
            val n = parts.getOrNull(3)?.toIntOrNull() ?: 0
            val html = when {
                parts.size == 1 -> listPage(site, siteUrl, kind, "", books)
                parts.size == 2 && parts[1] == "search" -> {
                    // as sites against hot-linking do, a search sent with another address as Referer finds nothing
                    val referer = ex.requestHeaders.getFirst("Referer")
                    val q = if (referer?.startsWith("$siteUrl/") ?: !site.referer) query(ex)["q"]?.trim() ?: "" else ""
                    listPage(site, siteUrl, kind, q, books.filter { q != "" && (it.name.contains(q) || it.author.contains(q)) })
                }
                book == null -> null
                parts.size == 3 && parts[1] == (if (kind == "video") "vod" else "book") -> bookPage(site, siteUrl, base, kind, book)
                kind == "novel" && parts[1] == "chapter" && parts.size in 4..5 ->
                    novelChapter(site, siteUrl, book, n, parts.getOrNull(4)?.toIntOrNull() ?: 1)
                kind == "comic" && parts[1] == "chapter" && parts.size == 4 ->
                    comicChapter(site, siteUrl, base.replace("127.0.0.1", "localhost"), book, n)
                kind == "video" && parts[1] == "play" && parts.size == 4 -> episodePage(site, siteUrl, book, n)
                else -> null
            }
            if (html != null) {
                send(ex, 200, "text/html; charset=utf-8", html.toByteArray())
                return
            }
            break
        }
        send(ex, 404, "text/html; charset=utf-8", page("404", "", "<p class=\"empty\">页面不存在</p>").toByteArray())
    }

    private fun bookUrl(siteUrl: String, kind: String, book: Book) =
        "$siteUrl/${if (kind == "video") "vod" else "book"}/${book.id}"

    private fun chapterUrl(siteUrl: String, kind: String, book: Book, n: Int) =
        if (kind == "video") "$siteUrl/play/${book.id}/$n" else "$siteUrl/chapter/${book.id}/$n"

    /** The site's home (all its titles) or a search result page (the titles whose name or author holds q). */
    private fun listPage(site: Site, siteUrl: String, kind: String, q: String, books: List<Book>): String {
        val items = books.joinToString("\n") {
            "<li class=\"result\"><a class=\"title\" href=\"${bookUrl(siteUrl, kind, it)}\">${esc(it.name)}</a> " +
                "<span class=\"author\">${esc(it.author)}</span> <span class=\"category\">${esc(it.category)}</span></li>"
        }
        val body = "<form class=\"search\" action=\"$siteUrl/search\"><input name=\"q\" value=\"${esc(q)}\"></form>\n" +
            (if (books.isEmpty()) "<p class=\"empty\">没有找到“${esc(q)}”相关的作品</p>\n" else "") +
            "<ul class=\"result-list\">\n$items\n</ul>"
        return page(if (q == "") site.name else "搜索：$q - ${site.name}", siteUrl, body, site.name)
    }

    /** A title's page: cover, fields, newest chapter, and its chapter (or episode) list. */
    private fun bookPage(site: Site, siteUrl: String, base: String, kind: String, book: Book): String {
        val titles = if (kind == "video") book.episodes else book.chapters.map { it.title }
        val listClass = if (kind == "video") "episode-list" else "chapter-list"
        val list = titles.withIndex().joinToString("\n") { (i, t) ->
            "<li><a href=\"${chapterUrl(siteUrl, kind, book, i + 1)}\">${esc(t)}</a></li>"
        }
        val newest = if (titles.isEmpty()) "" else
            "<p class=\"newest\">最新：<a href=\"${chapterUrl(siteUrl, kind, book, titles.size)}\">${esc(titles.last())}</a></p>\n"
        val body = "<div class=\"book-info\">\n" +
            "<img class=\"cover\" src=\"$base/img/cover/$kind/${book.id}.png\" alt=\"${esc(book.name)}\">\n" +
            "<h1>${esc(book.name)}</h1>\n" +
            "<p class=\"author\">${if (kind == "video") "导演" else "作者"}：<span>${esc(book.author)}</span></p>\n" +
            "<p class=\"category\">分类：<span>${esc(book.category)}</span></p>\n" +
            "<p class=\"state\">状态：<span>${esc(book.state)}</span></p>\n" +
            "<p class=\"update\">更新：<span>${esc(book.update)}</span></p>\n" + newest +
            "<div class=\"intro\">${esc(book.intro)}</div>\n" +
            "<a class=\"dir-link\" href=\"${bookUrl(siteUrl, kind, book)}#dir\">查看目录</a>\n</div>\n" +
            "<ul class=\"$listClass\" id=\"dir\">\n$list\n</ul>"
        return page("${book.name} - ${site.name}", siteUrl, body, site.name)
    }

    /** One page of a novel chapter; a chapter of several pages links each page to the next ("下一页"). */
    private fun novelChapter(site: Site, siteUrl: String, book: Book, n: Int, p: Int): String? {
        val chapter = book.chapters.getOrNull(n - 1) ?: return null
        val paragraphs = chapter.pages.getOrNull(p - 1) ?: return null
        val next = when {
            p < chapter.pages.size -> "<a class=\"next-page\" href=\"$siteUrl/chapter/${book.id}/$n/${p + 1}\">下一页</a>"
            n < book.chapters.size -> "<a class=\"next\" href=\"${chapterUrl(siteUrl, "novel", book, n + 1)}\">下一章</a>"
            else -> ""
        }
        val body = "<h1 class=\"chapter-title\">${esc(chapter.title)}</h1>\n" +
            "<div id=\"content\">\n${paragraphs.joinToString("\n") { "<p>${esc(it)}</p>" }}\n</div>\n" +
            "<div class=\"page-nav\"><a class=\"dir\" href=\"${bookUrl(siteUrl, "novel", book)}\">目录</a> $next</div>"
        return page("${chapter.title} - ${book.name}", siteUrl, body, site.name)
    }

    /** A comic chapter: one <img class="page"> per page, its address on the image host in data-src. */
    private fun comicChapter(site: Site, siteUrl: String, imgHost: String, book: Book, n: Int): String? {
        val chapter = book.chapters.getOrNull(n - 1) ?: return null
        val imgs = chapter.images.indices.joinToString("\n") {
            "<img class=\"page\" data-src=\"$imgHost/img/comic/${book.id}/$n/${it + 1}.png\" alt=\"第${it + 1}页\">"
        }
        val next = if (n < book.chapters.size)
            "<a class=\"next\" href=\"${chapterUrl(siteUrl, "comic", book, n + 1)}\">下一话</a>" else ""
        val body = "<h1 class=\"chapter-title\">${esc(chapter.title)}</h1>\n<div class=\"comic-pages\">\n$imgs\n</div>\n" +
            "<div class=\"page-nav\"><a class=\"dir\" href=\"${bookUrl(siteUrl, "comic", book)}\">目录</a> $next</div>"
        return page("${chapter.title} - ${book.name}", siteUrl, body, site.name)
    }

    /** An episode's page (the site has no video files: the app's player is a stand-in too). */
    private fun episodePage(site: Site, siteUrl: String, book: Book, n: Int): String? {
        val episode = book.episodes.getOrNull(n - 1) ?: return null
        val next = if (n < book.episodes.size)
            "<a class=\"next\" href=\"${chapterUrl(siteUrl, "video", book, n + 1)}\">下一集</a>" else ""
        val body = "<h1 class=\"episode-title\">${esc(book.name)} ${esc(episode)}</h1>\n" +
            "<div class=\"page-nav\"><a class=\"dir\" href=\"${bookUrl(siteUrl, "video", book)}\">选集</a> $next</div>"
        return page("${book.name} $episode - ${site.name}", siteUrl, body, site.name)
    }

    private fun page(title: String, siteUrl: String, body: String, siteName: String = ""): String =
        "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>${esc(title)}</title></head><body>\n" +
            (if (siteUrl == "") "" else "<div class=\"header\"><a class=\"site-name\" href=\"$siteUrl\">${esc(siteName)}</a></div>\n") +
            "$body\n</body></html>\n"

    /**
     * /img/cover/{kind}/{id}.png (a title's cover) and /img/comic/{id}/{chapter}/{page}.png (a comic page).
     * Asked for on a host that a comic rule's `decryption` map names, the PNG is sent AES/CBC/PKCS5Padding
     * encrypted with that entry's "key~iv" (UTF-8 bytes), which is what the app decrypts (FileUtil.getFile).
     */
    private fun image(ex: HttpExchange, parts: List<String>) {
        val n = parts.map { it.removeSuffix(".png").toIntOrNull() ?: 0 }
        val file = when {
            parts.size == 3 && parts[0] == "cover" && parts[1] in kinds ->
                load(parts[1]).books.firstOrNull { it.id == n[2] }?.cover
            parts.size == 4 && parts[0] == "comic" ->
                load("comic").books.firstOrNull { it.id == n[1] }?.chapters?.getOrNull(n[2] - 1)?.images?.getOrNull(n[3] - 1)
            else -> null
        }
        if (file == null || !File(dataDir, "img/$file").isFile) {
            send(ex, 404, "text/plain", "not found".toByteArray())
            return
        }
        val bytes = File(dataDir, "img/$file").readBytes()
        val host = (ex.requestHeaders.getFirst("Host") ?: "").substringBefore(":")
        val keyIv = decryption(host)
        if (keyIv == null) {
            send(ex, 200, "image/png", bytes)
            return
        }
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(keyIv[0].toByteArray(Charsets.UTF_8), "AES"),
            IvParameterSpec(keyIv[1].toByteArray(Charsets.UTF_8)))
        send(ex, 200, "application/octet-stream", cipher.doFinal(bytes))
    }

    /** The "key~iv" of the first comic rule whose decryption map has a key that [host] contains (as the app matches it). */
    private fun decryption(host: String): List<String>? {
        for (rule in JsonParser.parseString(comicRules.readText()).asJsonArray) {
            val map = rule.asJsonObject.getAsJsonObject("decryption") ?: continue
            for ((hostKey, value) in map.entrySet()) {
                if (host.contains(hostKey)) {
                    return value.asString.split("~")
                }
            }
        }
        return null
    }

    private fun query(ex: HttpExchange): Map<String, String> =
        (ex.requestURI.rawQuery ?: "").split("&").filter { it.contains("=") }.associate {
            URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
        }

    private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    private fun send(ex: HttpExchange, code: Int, type: String, body: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }
}
