package com.talnodex.yuelai.read.ui

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.talnodex.yuelai.R
import com.talnodex.yuelai.bean.BookBean
import com.talnodex.yuelai.bean.WebsiteRuleBean
import com.talnodex.yuelai.services.CatchService
import com.talnodex.yuelai.ui.base.BaseActivity
import com.talnodex.yuelai.utils.CatchUtils
import com.talnodex.yuelai.utils.SqlDataUtils

/**
 * 小说阅读。extra "book" 是 BookBean（chapter_index 为要读的章节，目录页还带 chapter_url；
 * 书架、下载与历史页另带 "request_state"，以请求码 101/2003 打开）。
 * 先取已缓存的章节正文，没有时按站源规则抓取 chapter_url 的正文。
 */
class BookReadActivity : BaseActivity() {

    override fun getStateView(): View? = findViewById(R.id.top_view_state)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_book_read)
        findViewById<TextView>(R.id.top_back).setOnClickListener(MyClick())
        // MainActivity's "continue reading" banner sends another bean type under "book"; only a
        // BookBean can be read here.
        val book = intent.getSerializableExtra("book") as? BookBean
        if (book == null) {
            showText("")
            return
        }
        findViewById<TextView>(R.id.top_title).text = book.name
        findViewById<TextView>(R.id.tv_chapter_name).text = "第${book.chapter_index + 1}章"
        val cached = SqlDataUtils.selectChapterCache(book.name, book.chapter_index)
        if (cached != "" || book.chapter_url == "") {
            showText(cached)
            return
        }
        val rule = CatchUtils.getOneRule(book.web_id, "book") as WebsiteRuleBean
        Thread {
            val text = try {
                CatchService.getChapterText(book.chapter_url, rule)
            } catch (e: Exception) {
                ""
            }
            runOnUiThread { showText(text) }
        }.start()
    }

    private fun showText(text: String) {
        findViewById<TextView>(R.id.tv_content).text = text
        findViewById<View>(R.id.no_message).visibility = if (text == "") View.VISIBLE else View.GONE
    }

    override fun click(v: View?, arg: Int) {
        if (v!!.id == R.id.top_back) {
            finish()
        }
    }
}
