/*
 * Builds the change-source list for one book from two paths, both ending in
 * adapter.setList(site(...)). First it looks up stored search records for each rule of the type.
 * Only when none match does searchSites query each enabled site on a background thread, store what
 * it finds and add it. The closed flag, set in onDestroy, stops that thread between sites and
 * keeps its late UI posts from touching the list or the database. A tap returns the chosen rule
 * id.
 */
package com.talnodex.yuelai.ui.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.talnodex.yuelai.R
import com.talnodex.yuelai.bean.BookBean
import com.talnodex.yuelai.bean.WebSiteBean
import com.talnodex.yuelai.bean.WebsiteRuleBean
import com.talnodex.yuelai.inf.OnRecyclerViewClickListener
import com.talnodex.yuelai.ui.adapter.WebsiteListAdapter
import com.talnodex.yuelai.ui.base.BaseActivity
import com.talnodex.yuelai.utils.CatchUtils
import com.talnodex.yuelai.utils.SqlDataUtils
import com.talnodex.yuelai.utils.WebDataUtils

/**
 * 换源。extras "bookName"、"web_id"（当前站源）、"type"（"book"/"comic"/"video"），
 * BookDetailsActivity 请求码 101、ComicReadActivity 请求码 205。列出有这本书的站源：先取搜索记录
 * （search_record），一条都没有时在工作线程里按各未关闭站源的规则查找这本书并记下；当前站源高亮、不可点，
 * 点选其它站源后以 RESULT_OK 和 Int extra "web_id" 返回。
 */
class WebsiteListActivity : BaseActivity() {
    private lateinit var adapter: WebsiteListAdapter
    private var bookName = ""
    private var type = ""

    @Volatile
    private var closed = false

    override fun getStateView(): View? = findViewById(R.id.top_view_state)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_website_list)
        bookName = intent.getStringExtra("bookName") ?: ""
        type = intent.getStringExtra("type") ?: ""
        // 0 when absent; getOneRule uses this id to name the highlighted current site.
        val webId = intent.getIntExtra("web_id", 0)
        findViewById<TextView>(R.id.top_title).text = "换源"
        findViewById<TextView>(R.id.top_back).setOnClickListener(MyClick())
        adapter = WebsiteListAdapter(mActivity, null, object : OnRecyclerViewClickListener {
            override fun click(position: Int) {
                val data = Intent()
                // webId is the rule id set in site(), so the caller receives a rule id, not a list
                // position.
                data.putExtra("web_id", adapter.list!![position].webId)
                setResult(Activity.RESULT_OK, data)
                finish()
            }
        })
        adapter.setShowType(2)
        adapter.setShowUrl(webId, CatchUtils.getOneRule(webId, type).name)
        val recyclerView = findViewById<RecyclerView>(R.id.recyclerview)
        recyclerView.layoutManager = LinearLayoutManager(mActivity)
        recyclerView.adapter = adapter
        val rules = CatchUtils.getAppRule(type)
        for (rule in rules) {
            // Only the first stored record for each rule is used, and its newest chapter is shown
            // beside the site.
            val found = SqlDataUtils.selectSourceListByName(bookName, rule.id, typeCode())
            if (found.isNotEmpty()) {
                adapter.setList(site(rule, found[0].new_chapter))
            }
        }
        if (adapter.itemCount == 0) {
            // Stored records take priority: if even one rule has a record, no live search runs,
            // and sites without records stay off the list.
            searchSites(rules.filter { it.url != "" && SqlDataUtils.selectWebsite(it.url) != 0 })
        } else {
            findViewById<View>(R.id.no_message).visibility = View.GONE
        }
    }

    /** Looks the book up on each site by its rule, one site after another, and lists those that have it. */
    private fun searchSites(rules: List<WebsiteRuleBean>) {
        val state = findViewById<TextView>(R.id.no_message)
        state.text = "正在查找站源..."
        state.visibility = View.VISIBLE
        Thread {
            for (rule in rules) {
                if (closed) {
                    break
                }
                val book = BookBean()
                book.name = bookName
                WebDataUtils.getWebDataByRule(rule, bookName, book)
                // getWebDataByRule fills the details only when the site has a title of exactly this name.
                if (book.author == "" && book.new_chapter == "") {
                    continue
                }
                book.web_id = rule.id
                book.book_source = rule.name
                book.book_read_type = typeCode()
                // Each site found is saved and shown on the main thread, so the next time this
                // page opens it lists from the stored records without searching.
                runOnUiThread {
                    if (!closed) {
                        SqlDataUtils.addSearchRecord(book, bookName)
                        adapter.setList(site(rule, book.new_chapter))
                    }
                }
            }
            runOnUiThread {
                if (!closed) {
                    state.text = "暂无站源"
                    // The 'no source' text shows only when the whole run found nothing; otherwise
                    // the state view is hidden.
                    state.visibility = if (adapter.itemCount == 0) View.VISIBLE else View.GONE
                }
            }
        }.start()
    }

    private fun site(rule: WebsiteRuleBean, newestChapter: String): WebSiteBean {
        val site = WebSiteBean()
        site.id = rule.id.toLong()
        site.webId = rule.id
        site.web_name = rule.name
        site.web_url = rule.url
        // The adapter shows the first letter of web_source as the badge.
        site.web_source = rule.name
        site.web_score = rule.star
        site.newest_chapter = newestChapter
        return site
    }

    /**
     * Same mapping as the search page, so records saved here carry the read type that the lookup
     * above asks for.
     */
    private fun typeCode(): Int = when (type) {
        "book" -> 1
        "comic" -> 2
        "video" -> 3
        else -> 4
    }

    override fun click(v: View?, arg: Int) {
        if (v!!.id == R.id.top_back) {
            finish()
        }
    }

    override fun onDestroy() {
        closed = true
        super.onDestroy()
    }
}
