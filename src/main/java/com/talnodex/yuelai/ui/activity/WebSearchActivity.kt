/*
 * Runs keyword searches across the enabled site rules of one type and lists the hits as they
 * arrive. Each search gets a new searchId and a worker thread. The worker first joins the previous
 * worker, then walks the rules in order. searchId, shownId and QUtils.searchBool together decide
 * which thread keeps working and which hits reach the list. As a result, a newer search or
 * onDestroy stops older work. The history list and the result list share the screen, and the
 * history shows whenever the box is empty.
 */
package com.talnodex.yuelai.ui.activity

import android.content.Intent
import android.os.Bundle
import android.os.Message
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.core.widget.doAfterTextChanged
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.talnodex.yuelai.R
import com.talnodex.yuelai.bean.BookBean
import com.talnodex.yuelai.inf.OnRecyclerViewClickListener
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
 * 搜索框为空时显示该类型的搜索历史；搜索时在工作线程里按该类型每个未关闭站源的规则搜索，
 * 结果由 WebDataUtils.getManyWebDataByRule 逐条以消息 3001 发到 "http_search"，全部站源结束后发 3002；
 * 离开页面即停止搜索（QUtils.searchBool）；点选结果打开详情页。
 */
class WebSearchActivity : BaseActivity() {
    private lateinit var adapter: WebSearchAdapter
    /**
     * One of the type strings from the extras. It picks the rules and the history bucket and,
     * through typeCode, the read type stamped on each hit.
     */
    private var type = ""
    /**
     * The trimmed text of the latest search, saved with each hit as the key of its search record.
     */
    private var keyword = ""

    /** Bumped by every new search, so a thread of an older search stops posting. */
    @Volatile
    private var searchId = 0

    /** The search whose hits the list takes: set once the thread of the search before it has ended. */
    private var shownId = 0
    /**
     * The thread of the latest search; the next search's thread joins it before it starts.
     */
    private var worker: Thread? = null

    override fun getStateView(): View? = findViewById(R.id.top_view_state)

    override fun addHandler(): String? = "http_search"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_search)
        type = intent.getStringExtra("type") ?: ""
        findViewById<TextView>(R.id.top_title).text = "搜索"
        findViewById<TextView>(R.id.top_back).setOnClickListener(MyClick())
        findViewById<TextView>(R.id.tv_search).setOnClickListener(MyClick())
        findViewById<TextView>(R.id.tv_clear_history).setOnClickListener(MyClick())
        val editText = findViewById<EditText>(R.id.et_search)
        editText.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                search()
            }
            // Returning false marks the action as not consumed, so the default editor handling
            // still runs.
            false
        }
        // An emptied box shows the history again.
        editText.doAfterTextChanged {
            if (it.toString().trim() == "") {
                showHistory()
            }
        }
        findViewById<ListView>(R.id.lv_history).setOnItemClickListener { parent, _, position, _ ->
            editText.setText(parent.getItemAtPosition(position).toString())
            // search reads the box, so the chosen history entry becomes the keyword.
            search()
        }
        adapter = WebSearchAdapter(mActivity, type, null, object : OnRecyclerViewClickListener {
            override fun click(position: Int) {
                openBook(adapter.list!![position])
            }
        })
        val recyclerView = findViewById<RecyclerView>(R.id.recyclerview)
        recyclerView.layoutManager = LinearLayoutManager(mActivity)
        recyclerView.adapter = adapter
        // A non-blank prefill starts a search at once, as if the user had pressed search.
        editText.setText(intent.getStringExtra("name") ?: "")
        if (editText.text.toString().trim() != "") {
            search()
        } else {
            showHistory()
        }
    }

    private fun showHistory() {
        val records = SqlDataUtils.selectRecordByType(type)
        findViewById<ListView>(R.id.lv_history).adapter =
            ArrayAdapter(mActivity, android.R.layout.simple_list_item_1, records)
        findViewById<View>(R.id.history_layout).visibility = if (records.isEmpty()) View.GONE else View.VISIBLE
    }

    private fun search() {
        keyword = findViewById<EditText>(R.id.et_search).text.toString().trim()
        if (keyword == "") {
            ToastUtils.showMessage(mActivity, "请输入搜索内容")
            return
        }
        // The keyword is recorded before the search runs, so it is in the history even if nothing
        // is found.
        SqlDataUtils.addSeekRecord(keyword, type)
        findViewById<View>(R.id.history_layout).visibility = View.GONE
        searchId++
        val id = searchId
        // A fresh list clears the previous hits before the new thread can post any.
        adapter.list = ArrayList()
        adapter.notifyDataSetChanged()
        // Sites switched off in the site manager (w_state 0) are left out.
        val rules = CatchUtils.getAppRule(type).filter { it.url != "" && SqlDataUtils.selectWebsite(it.url) != 0 }
        showState("搜索中...")
        val key = keyword
        // A search still running stops after its current hit, and this one starts when it has ended.
        QUtils.searchBool = worker?.isAlive != true
        val older = worker
        worker = Thread {
            older?.join()
            // Only the newest search turns searchBool back on. A search replaced while it waited
            // leaves it false, and its loop stops before the first rule.
            QUtils.searchBool = id == searchId
            // shownId changes only after the older thread has ended. Any 3001 hits that thread
            // queued earlier are therefore handled while shownId still differs from searchId, and
            // are dropped.
            runOnUiThread { shownId = id }
            for (rule in rules) {
                if (id != searchId || !QUtils.searchBool) {
                    break
                }
                WebDataUtils.getManyWebDataByRule(rule, key)
            }
            // A replaced search posts no 3002, so searchEnd and its empty-result text run only for
            // the latest search.
            if (id == searchId) {
                QUtils.handlers["http_search"]?.sendEmptyMessage(3002)
            }
        }
        worker!!.start()
    }

    override fun dealMessage(msg: Message) {
        when (msg.what) {
            // The hits of a replaced search, which came in before its thread ended, are dropped.
            3001 -> if (shownId == searchId) {
                val book = msg.data.getSerializable("data") as BookBean
                // typeCode maps book to 1, comic to 2, video to 3, and anything else, such as
                // "voice" or "", to 4.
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
        // Runs only for the latest search. Whether the empty-result text shows depends on the list
        // size at this moment.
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
        // Video hits open the video details with playIndex 0. Every other type goes to the book
        // details, with the type passed on.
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
            R.id.tv_clear_history -> {
                // Clears only this type's history, then reloads it; the empty result hides the
                // history block.
                SqlDataUtils.deleteRecordByType(type)
                showHistory()
            }
        }
    }

    override fun onDestroy() {
        // Leaving stops the search: getManyWebDataByRule checks QUtils.searchBool before each result.
        searchId++
        QUtils.searchBool = false
        super.onDestroy()
    }
}
