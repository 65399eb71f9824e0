/*
 * Turns the site rules of one type into WebSiteBean rows for the adapter in show type 1, skipping
 * rules that lack a name or url. Each row takes its initial state from the rule's init value. It
 * is also stored through SqlDataUtils.addWebsite before it is listed. Row taps have no handler
 * here, and the empty text shows when no rule is left.
 */
package com.talnodex.yuelai.ui.activity

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.talnodex.yuelai.R
import com.talnodex.yuelai.bean.WebSiteBean
import com.talnodex.yuelai.inf.OnRecyclerViewClickListener
import com.talnodex.yuelai.ui.adapter.WebsiteListAdapter
import com.talnodex.yuelai.ui.base.BaseActivity
import com.talnodex.yuelai.utils.CatchUtils
import com.talnodex.yuelai.utils.SqlDataUtils

/**
 * 站源管理。extra "type"（"book"/"comic"/"video"/"voice"/""，来自发现页当前分类）。
 * 列出该类型的站源（站源规则），每行的开关即 website_table 里的 w_state，关掉的站源不参与搜索。
 */
class WebsiteManageActivity : BaseActivity() {
    private lateinit var adapter: WebsiteListAdapter

    override fun getStateView(): View? = findViewById(R.id.top_view_state)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_website_manage)
        findViewById<TextView>(R.id.top_title).text = "站源管理"
        findViewById<TextView>(R.id.top_back).setOnClickListener(MyClick())
        adapter = WebsiteListAdapter(mActivity, null, object : OnRecyclerViewClickListener {
            // Row taps are ignored; the rows are here only for their switches.
            override fun click(position: Int) {}
        })
        adapter.setShowType(1)
        val recyclerView = findViewById<RecyclerView>(R.id.recyclerview)
        recyclerView.layoutManager = LinearLayoutManager(mActivity)
        recyclerView.adapter = adapter
        val list: MutableList<WebSiteBean> = ArrayList()
        // The list is rebuilt from the rules on every onCreate; the page keeps nothing between
        // visits.
        for (rule in CatchUtils.getAppRule(intent.getStringExtra("type") ?: "")) {
            // The adapter shows the first letter of web_name as the badge.
            if (rule.name == "" || rule.url == "") {
                continue
            }
            val site = WebSiteBean()
            site.id = rule.id.toLong()
            site.webId = rule.id
            site.web_name = rule.name
            site.web_url = rule.url
            // The bean carries rule.init as its state when it is stored below.
            site.web_state = rule.init
            site.web_score = rule.star
            // A site not stored yet (the video sites) gets its row here, as MainActivity stores the
            // book and comic sites, so its switch has a w_state to read and write.
            SqlDataUtils.addWebsite(site)
            list.add(site)
        }
        adapter.list = list
        adapter.notifyDataSetChanged()
        // When every rule is skipped or there are none, the empty message shows over an empty
        // list.
        findViewById<View>(R.id.no_message).visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
    }

    override fun click(v: View?, arg: Int) {
        if (v!!.id == R.id.top_back) {
            finish()
        }
    }
}
