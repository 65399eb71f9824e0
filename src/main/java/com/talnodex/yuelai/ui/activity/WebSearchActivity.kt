package com.talnodex.yuelai.ui.activity

import android.content.Intent
import android.os.Bundle
import android.os.Message
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.talnodex.yuelai.R
import com.talnodex.yuelai.bean.BaseBean
import com.talnodex.yuelai.bean.BookBean
import com.talnodex.yuelai.bean.WebSiteBean
import com.talnodex.yuelai.bean.WebsiteRuleBean
import com.talnodex.yuelai.inf.OnRecyclerViewClickListener
import com.talnodex.yuelai.net.ResponseCallBack
import com.talnodex.yuelai.ui.adapter.WebSearchAdapter
import com.talnodex.yuelai.ui.base.BaseActivity
import com.talnodex.yuelai.utils.CatchUtils
import com.talnodex.yuelai.utils.QUtils
import com.talnodex.yuelai.utils.SqlDataUtils
import com.talnodex.yuelai.utils.ToastUtils
import com.talnodex.yuelai.utils.WebDataUtils
import com.talnodex.yuelai.video.ui.VideoDetailsActivity

/**
 * 网络搜索。extras "name"（预填的关键词）和 "type"（"book"/"comic"/"video"/"voice"/""）。
 * 按该类型的每个站源规则搜索，结果由 WebDataUtils.getManyWebDataByRule 逐条以消息 3001 发到
 * "http_search"，全部站源结束后发 3002；点选结果打开详情页。
 */
class WebSearchActivity : BaseActivity() {
    private lateinit var adapter: WebSearchAdapter
    private var type = ""
    private var keyword = ""

    /** Bumped by every new search, so a thread of an older search stops posting. */
    @Volatile
    private var searchId = 0

    override fun getStateView(): View? = findViewById(R.id.top_view_state)

    override fun addHandler(): String? = "http_search"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_search)
        type = intent.getStringExtra("type") ?: ""
        findViewById<TextView>(R.id.top_title).text = "搜索"
        findViewById<TextView>(R.id.top_back).setOnClickListener(MyClick())
        findViewById<TextView>(R.id.tv_search).setOnClickListener(MyClick())
        val editText = findViewById<EditText>(R.id.et_search)
        editText.setText(intent.getStringExtra("name") ?: "")
        editText.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                search()
            }
            false
        }
        adapter = WebSearchAdapter(mActivity, type, null, object : OnRecyclerViewClickListener {
            override fun click(position: Int) {
                openBook(adapter.list!![position])
            }
        })
        val recyclerView = findViewById<RecyclerView>(R.id.recyclerview)
        recyclerView.layoutManager = LinearLayoutManager(mActivity)
        recyclerView.adapter = adapter
        if (editText.text.toString().trim() != "") {
            search()
        }
    }

    private fun search() {
        keyword = findViewById<EditText>(R.id.et_search).text.toString().trim()
        if (keyword == "") {
            ToastUtils.showMessage(mActivity, "请输入搜索内容")
            return
        }
        searchId++
        QUtils.searchBool = false
        adapter.list = ArrayList()
        adapter.notifyDataSetChanged()
        showState("搜索中...")
        val id = searchId
        val asked = WebsiteListActivity.loadWebList(mActivity, type, object : ResponseCallBack<BaseBean<WebSiteBean>> {
            override fun success(resultBean: BaseBean<WebSiteBean>?) {
                if (id == searchId) {
                    searchSites(id, keyword, resultBean?.list ?: ArrayList())
                }
            }

            override fun fail(msg: String?) {
                if (id == searchId) {
                    searchEnd()
                }
            }
        })
        if (!asked) {
            searchEnd()
        }
    }

    private fun searchSites(id: Int, key: String, sites: List<WebSiteBean>) {
        QUtils.searchBool = true
        Thread {
            for (site in sites) {
                if (id != searchId || !QUtils.searchBool) {
                    break
                }
                val rule = CatchUtils.getOneRule(site.webId, type) as WebsiteRuleBean
                // A site without a stored rule cannot be searched.
                if (rule.url == "") {
                    continue
                }
                WebDataUtils.getManyWebDataByRule(rule, key)
            }
            if (id == searchId) {
                QUtils.handlers["http_search"]?.sendEmptyMessage(3002)
            }
        }.start()
    }

    override fun dealMessage(msg: Message) {
        when (msg.what) {
            3001 -> {
                val book = msg.data.getSerializable("data") as BookBean
                book.book_read_type = typeCode()
                // Kept so the change-source list can show what each site has for this book.
                SqlDataUtils.addSearchRecord(book, keyword)
                adapter.addList(book)
                findViewById<View>(R.id.no_message).visibility = View.GONE
            }
            3002 -> searchEnd()
        }
    }

    private fun searchEnd() {
        QUtils.searchBool = false
        if (adapter.itemCount == 0) {
            showState("没有搜索到相关内容")
        } else {
            findViewById<View>(R.id.no_message).visibility = View.GONE
        }
    }

    private fun showState(text: String) {
        val state = findViewById<TextView>(R.id.no_message)
        state.text = text
        state.visibility = View.VISIBLE
    }

    private fun typeCode(): Int = when (type) {
        "book" -> 1
        "comic" -> 2
        "video" -> 3
        else -> 4
    }

    private fun openBook(book: BookBean) {
        val intent: Intent
        if (type == "video") {
            intent = Intent(mActivity, VideoDetailsActivity::class.java)
            intent.putExtra("name", book.name)
            intent.putExtra("web_id", book.web_id)
            intent.putExtra("playIndex", 0)
        } else {
            intent = Intent(mActivity, BookDetailsActivity::class.java)
            intent.putExtra("name", book.name)
            intent.putExtra("web_id", book.web_id)
            intent.putExtra("type", type)
        }
        startActivity(intent)
    }

    override fun click(v: View?, arg: Int) {
        when (v!!.id) {
            R.id.top_back -> finish()
            R.id.tv_search -> search()
        }
    }

    override fun onDestroy() {
        searchId++
        QUtils.searchBool = false
        super.onDestroy()
    }
}
