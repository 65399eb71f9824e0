package com.talnodex.yuelai.services

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.talnodex.yuelai.bean.ChapterCacheBean
import com.talnodex.yuelai.bean.WebsiteRuleBean
import com.talnodex.yuelai.utils.CatchUtils
import com.talnodex.yuelai.utils.Logger
import com.talnodex.yuelai.utils.SqlDataUtils
import com.talnodex.yuelai.utils.WebDataUtils
import org.jsoup.Jsoup
import java.net.URL

/**
 * 小说章节缓存服务。extra "name" 是已加入缓存的小说名（阅读页的“缓存”启动本服务，MainActivity 收到 3007 时重启它）：
 * 在后台线程里把该书尚未缓存（c_state 0）的章节正文按站源规则抓取并写入 cache_chapter，完成后停止。
 */
class CatchService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val name = intent?.getStringExtra("name") ?: ""
        Thread {
            try {
                if (name != "") {
                    catchBook(name)
                }
            } catch (e: Exception) {
                Logger.i(TAG, "缓存异常：$e")
            }
            stopSelf(startId)
        }.start()
        return START_NOT_STICKY
    }

    private fun catchBook(name: String) {
        val book = SqlDataUtils.selectCacheByName(name, 1)
        if (book.id.toInt() == 0) {
            return
        }
        val rule = CatchUtils.getOneRule(book.web_id, "book")
        Logger.i(TAG, "$name 缓存中....")
        for (chapter in SqlDataUtils.selectChapterCacheList(book.id.toInt())) {
            if (chapter.c_state != 0) {
                continue
            }
            val text = getChapterContent(chapter.chapter_url, rule).c_text
            if (text != "") {
                SqlDataUtils.updateChapterCache(chapter.id.toInt(), text)
            }
        }
        Logger.i(TAG, "$name 缓存完成")
    }

    companion object {
        private const val TAG = "CatchService"

        /**
         * Fetches one chapter by the rule: the page at url (a relative address is joined to the
         * site's url), or the page its content_url_rule link points to; the pages that follow by
         * content_next_rule (a chapter over several pages); the text of content_rule, one paragraph
         * a line, with each content_replace_rule string taken out (c_text), and the title by
         * chapter_title_rule (c_name). "" when the page or the rule gives nothing.
         * Blocking: call it off the main thread.
         */
        fun getChapterContent(url: String, rule: WebsiteRuleBean): ChapterCacheBean {
            val chapter = ChapterCacheBean()
            if (url == "" || rule.content_rule == "") {
                return chapter
            }
            var address = if (url.startsWith("http")) url else rule.url + url
            val headers = rule.header ?: mapOf()
            var doc = WebDataUtils.setHttpHeader(address, headers, rule.content_rule)
            if (rule.content_url_rule != "") {
                val href = doc.select(rule.content_url_rule).attr("href")
                if (href != "") {
                    address = URL(URL(address), href).toString()
                    doc = WebDataUtils.setHttpHeader(address, headers, rule.content_rule)
                }
            }
            chapter.url = address
            if (rule.chapter_title_rule != "") {
                chapter.c_name = doc.selectFirst(rule.chapter_title_rule)?.text() ?: ""
            }
            doc = WebDataUtils.getBookDirDocument(doc, rule.content_next_rule, "", headers)
            val html = doc.select(rule.content_rule).html().replace(Regex("(?i)<br\\s*/?>|</p>"), "\n")
            var text = Jsoup.parse(html).wholeText()
            for (replace in rule.content_replace_rule) {
                if (replace != "") {
                    text = text.replace(replace, "")
                }
            }
            chapter.c_text = text.split("\n").map { it.trim() }.filter { it != "" }.joinToString("\n")
            return chapter
        }
    }
}
