package com.talnodex.yuelai.services

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.talnodex.yuelai.bean.WebsiteRuleBean
import com.talnodex.yuelai.utils.CatchUtils
import com.talnodex.yuelai.utils.Logger
import com.talnodex.yuelai.utils.SqlDataUtils
import com.talnodex.yuelai.utils.WebDataUtils

/**
 * 小说章节缓存服务。extra "name" 是已加入缓存的小说名（MainActivity 收到 3007 时重启本服务）：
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
        val rule = CatchUtils.getOneRule(book.web_id, "book") as WebsiteRuleBean
        Logger.i(TAG, "$name 缓存中....")
        for (chapter in SqlDataUtils.selectChapterCacheList(book.id.toInt())) {
            if (chapter.c_state != 0) {
                continue
            }
            val text = getChapterText(chapter.chapter_url, rule)
            if (text != "") {
                SqlDataUtils.updateChapterCache(chapter.id.toInt(), text)
            }
        }
    }

    companion object {
        private const val TAG = "CatchService"

        /**
         * Fetches one chapter page and returns its text by the rule's content_rule ("" when the
         * page or the rule gives nothing). A relative address is joined to the site's url.
         * Blocking: call it off the main thread.
         */
        fun getChapterText(url: String, rule: WebsiteRuleBean): String {
            if (url == "" || rule.content_rule == "") {
                return ""
            }
            val address = if (url.startsWith("http")) url else rule.url + url
            val headers: MutableMap<String, String> = HashMap()
            rule.header?.let { headers.putAll(it) }
            val doc = WebDataUtils.setHttpHeader(address, headers, rule.content_rule)
            return WebDataUtils.getContentByRule(doc, rule.content_rule)
        }
    }
}
