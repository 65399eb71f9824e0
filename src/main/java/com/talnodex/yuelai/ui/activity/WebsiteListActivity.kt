package com.talnodex.yuelai.ui.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.talnodex.yuelai.R
import com.talnodex.yuelai.bean.BaseBean
import com.talnodex.yuelai.bean.WebSiteBean
import com.talnodex.yuelai.bean.WebsiteRuleBean
import com.talnodex.yuelai.inf.OnRecyclerViewClickListener
import com.talnodex.yuelai.net.RClient
import com.talnodex.yuelai.net.ResponseCallBack
import com.talnodex.yuelai.ui.adapter.WebsiteListAdapter
import com.talnodex.yuelai.ui.base.BaseActivity
import com.talnodex.yuelai.utils.CatchUtils
import com.talnodex.yuelai.utils.SqlDataUtils

/**
 * 换源。extras "bookName"、"web_id"（当前站源）、"type"（"book"/"comic"/"video"），
 * BookDetailsActivity 请求码 101、ComicReadActivity 请求码 205。列出该类型的站源（当前站源高亮、不可点），
 * 点选其它站源后以 RESULT_OK 和 Int extra "web_id" 返回。
 */
class WebsiteListActivity : BaseActivity() {
    private lateinit var adapter: WebsiteListAdapter
    private var bookName = ""
    private var type = ""

    override fun getStateView(): View? = findViewById(R.id.top_view_state)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_website_list)
        bookName = intent.getStringExtra("bookName") ?: ""
        type = intent.getStringExtra("type") ?: ""
        val webId = intent.getIntExtra("web_id", 0)
        findViewById<TextView>(R.id.top_title).text = "换源"
        findViewById<TextView>(R.id.top_back).setOnClickListener(MyClick())
        adapter = WebsiteListAdapter(mActivity, null, object : OnRecyclerViewClickListener {
            override fun click(position: Int) {
                val data = Intent()
                data.putExtra("web_id", adapter.list!![position].webId)
                setResult(Activity.RESULT_OK, data)
                finish()
            }
        })
        adapter.setShowType(2)
        val current = CatchUtils.getOneRule(webId, type) as WebsiteRuleBean
        adapter.setShowUrl(webId, current.name)
        val recyclerView = findViewById<RecyclerView>(R.id.recyclerview)
        recyclerView.layoutManager = LinearLayoutManager(mActivity)
        recyclerView.adapter = adapter
        val asked = loadWebList(mActivity, type, object : ResponseCallBack<BaseBean<WebSiteBean>> {
            override fun success(resultBean: BaseBean<WebSiteBean>?) {
                showList(resultBean?.list ?: ArrayList())
            }

            override fun fail(msg: String?) {
                showList(ArrayList())
            }
        })
        if (!asked) {
            showList(ArrayList())
        }
    }

    private fun showList(sites: List<WebSiteBean>) {
        val typeCode = when (type) {
            "book" -> 1
            "comic" -> 2
            "video" -> 3
            else -> 4
        }
        val list: MutableList<WebSiteBean> = ArrayList()
        for (site in sites) {
            if (site.web_source == "") {
                site.web_source = site.web_name
            }
            // The adapter shows the first letter of web_source as the badge.
            if (site.web_source == "") {
                continue
            }
            // The newest chapter comes from what an earlier search found for this book there.
            val found = SqlDataUtils.selectSourceListByName(bookName, site.webId, typeCode)
            if (found.isNotEmpty()) {
                site.newest_chapter = found[0].new_chapter
            }
            list.add(site)
        }
        adapter.list = list
        adapter.notifyDataSetChanged()
        findViewById<View>(R.id.no_message).visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
    }

    override fun click(v: View?, arg: Int) {
        if (v!!.id == R.id.top_back) {
            finish()
        }
    }

    companion object {
        /**
         * Asks the server for the sites of one kind ("book", "comic", "video"). Returns false,
         * without a request, for a kind that has no site list.
         */
        fun loadWebList(activity: Activity, type: String, callBack: ResponseCallBack<BaseBean<WebSiteBean>>): Boolean {
            val map: MutableMap<String, Any?> = HashMap()
            when (type) {
                "book" -> RClient.getImpl(activity, false).getBookWeb(map, callBack)
                "comic" -> RClient.getImpl(activity, false).getComicWeb(map, callBack)
                "video" -> RClient.getImpl(activity, false).getVideoWeb(map, callBack)
                else -> return false
            }
            return true
        }
    }
}
