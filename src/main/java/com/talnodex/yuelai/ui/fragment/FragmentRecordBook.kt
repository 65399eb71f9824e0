/*
 * Shows the reading history stored in the local database as a pull-to-refresh list and opens a
 * tapped book in BookReadActivity. initView builds the list, adapter and broadcast receiver;
 * initData then reads the history with SqlDataUtils.selectReadHistory("1") into mBookData and
 * hands that list to the adapter. Refresh, load-more and returning from the reader all reload
 * through initData, which replaces mBookData as a whole. Handler message 3002 and a
 * "com.mine.history" broadcast with type 0 both lead to clearData. clearData deletes the history
 * from the database and from the list only after the user confirms in a dialog.
 */
package com.talnodex.yuelai.ui.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Message
import android.view.View

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.talnodex.yuelai.R
import com.talnodex.yuelai.bean.BookBean
import com.talnodex.yuelai.bean.WebsiteRuleBean
import com.talnodex.yuelai.inf.OnRecyclerViewClickListener
import com.talnodex.yuelai.other.LinearLayoutDecoration
import com.talnodex.yuelai.read.ui.BookReadActivity
import com.talnodex.yuelai.ui.adapter.ReadRecordAdapter
import com.talnodex.yuelai.ui.base.BaseFragment
import com.talnodex.yuelai.ui.view.GetDialog
import com.talnodex.yuelai.ui.view.screcyclerview.SCRecyclerView
import com.talnodex.yuelai.utils.CatchUtils
import com.talnodex.yuelai.utils.QUtils
import com.talnodex.yuelai.utils.SqlDataUtils
import com.talnodex.yuelai.utils.ToastUtils
import com.talnodex.yuelai.utils.Logger
import com.talnodex.yuelai.utils.WebDataUtils

import java.io.Serializable

class FragmentRecordBook : BaseFragment() {
    private lateinit var mAdapter: ReadRecordAdapter
    lateinit var mBookData: MutableList<BookBean>
    /**
     * page counts load-more requests and pagejs is the page limit; onLoadMore treats a pagejs of 0
     * as having no limit.
     */
    var page = 0
    var pagejs = 0
    internal var pull_state = false
    var total = 0
    private val otherClick = object : View.OnClickListener {
        override fun onClick(v: View) {
        }
    }
    override fun addHandler(): String {
        return "record_book"
    }

    override fun dealMessage(msg: Message) {
        super.dealMessage(msg)
        // Other message codes get only the base class handling.
        if (msg.what == 3002)
            clearData()
    }

    override fun getLayout(): Int {
        return R.layout.common_activity_reccycler
    }

    override fun initView(rootView: View) {
        initRecycleView(rootView)
        val context = context!!
        // The adapter starts with a null list; initData and clearData supply the list through
        // setList.
        mAdapter = ReadRecordAdapter(context, null, itemClick)
        mAdapter.setType(1)
        rootView.findViewById<SCRecyclerView>(R.id.recyclerview).addItemDecoration(LinearLayoutDecoration(QUtils.dip2px(context, 15f), true))
        rootView.findViewById<SCRecyclerView>(R.id.recyclerview).setAdapter(mAdapter)
        rootView.findViewById<SCRecyclerView>(R.id.recyclerview).addOnScrollListener(object : RecyclerView.OnScrollListener() {})
        // An empty list lets clearData and the rest of the code read mBookData before initData has
        // run, instead of failing on an uninitialized lateinit.
        mBookData = ArrayList()
        val localBroadcastManager = IntentFilter()
        localBroadcastManager.addAction("com.mine.history")
        // Paired with unregisterReceiver in onDestroyView; both follow the view lifecycle. Only
        // this app's own broadcasts reach it.
        QUtils.registerOwnReceiver(context, localReceiver, localBroadcastManager)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        requireContext().unregisterReceiver(localReceiver)
    }

    private fun initRecycleView(rootView: View) {
        val layoutManager = LinearLayoutManager(context)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        rootView.findViewById<SCRecyclerView>(R.id.recyclerview).setLoadingListener(loadingListener)
        rootView.findViewById<SCRecyclerView>(R.id.recyclerview).setPullRefreshEnabled(true)
        rootView.findViewById<SCRecyclerView>(R.id.recyclerview).setLoadingMoreEnabled(true)
        // Up to 200 off-screen item views are kept without rebinding.
        rootView.findViewById<SCRecyclerView>(R.id.recyclerview).setItemViewCacheSize(200)
        rootView.findViewById<SCRecyclerView>(R.id.recyclerview).setHasFixedSize(true)
        rootView.findViewById<SCRecyclerView>(R.id.recyclerview).setNestedScrollingEnabled(false)
        rootView.findViewById<SCRecyclerView>(R.id.recyclerview).setLayoutManager(layoutManager)
    }

    private val itemClick = object : OnRecyclerViewClickListener {
        override fun click(position: Int) {
            // The book opens only when QUtils.isFastClick() returns true.
            if (QUtils.isFastClick()) {

                val mIntent = Intent(mActivity, BookReadActivity::class.java)
                // The BookBean is sent as a Serializable extra, so the cast throws if the bean
                // cannot be cast to it.
                mIntent.putExtra("book", mBookData.get(position) as Serializable)
                mIntent.putExtra("request_state", 1)
                // Any result from this request ends in onActivityResult, which reloads the
                // history.
                startActivityForResult(mIntent, 101)
            }
        }
    }

    override fun initData() {
        // initData uses mAdapter and rootView, so it needs initView to have run first. Each call
        // swaps in a new list object, and the adapter is pointed at it below.
        mBookData = SqlDataUtils.selectReadHistory("1")
        // Every result ends both the refresh and load-more spinners and is shown, an empty one
        // with the placeholder.
        rootView!!.findViewById<SCRecyclerView>(R.id.recyclerview).loadMoreComplete()
        rootView!!.findViewById<SCRecyclerView>(R.id.recyclerview).refreshComplete()
        mAdapter.setList(mBookData)
        mAdapter.notifyDataSetChanged()
        if (mBookData.size > 0) {
            rootView!!.findViewById<ConstraintLayout>(R.id.no_message).visibility = View.GONE
        } else rootView!!.findViewById<ConstraintLayout>(R.id.no_message).visibility = View.VISIBLE
    }

    // Type 0 in the broadcast asks to clear the reading history
    var localReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Broadcasts on this action without extras are ignored.
            val extras = intent.extras ?: return
            // Types other than 0 are ignored.
            when (extras.getInt("type")) {
                0 -> clearData()
            }
        }
    }

    private val loadingListener = object : SCRecyclerView.LoadingListener {
        override fun onRefresh() {
            // A refresh starts again at page 1 with no page limit and marks the list as pulled.
            page = 1
            pagejs = 0
            pull_state = true
            initData()
        }
        override fun onLoadMore() {
            // For example, with pagejs 3 and page 3 the user sees "no more content" and load-more
            // is switched off. With pagejs 0 this branch is never taken, so page goes up and the
            // whole history is reloaded.
            if (pagejs != 0 && page >= pagejs) {
                ToastUtils.showMessage(mActivity!!, "没有更多内容了")
                view!!.findViewById<SCRecyclerView>(R.id.recyclerview).loadMoreComplete()
                view!!.findViewById<SCRecyclerView>(R.id.recyclerview).setLoadingMoreEnabled(false)
            } else {
                page++
                initData()
            }
        }
    }

    // Fetches the newest chapter of each book from its source site
    private fun getWebChapter() {
        // Starts one thread per book and updates mBookData[i] from those threads. Each thread
        // posts notifyDataSetChanged to the RecyclerView so that the adapter is refreshed on the
        // UI thread.
        for (i in mBookData.indices) {
            val bean = mBookData[i]
            // The rule is looked up by the book's web_id under the "book" kind. The cast throws if
            // the lookup returns anything other than a WebsiteRuleBean.
            val rule = CatchUtils.getOneRule(bean.web_id, "book") as WebsiteRuleBean
            Thread(Runnable {
                try {
                    val doc = WebDataUtils.setHttpHeader(bean.chapter_list_url, rule.header!!, rule.list_rules)
                    // A chapter is taken only when the page title matches the stored book name.
                    // Otherwise the book is left unchanged and the list is still refreshed.
                    if (WebDataUtils.getContentByRule(doc, rule.title_rule, 1) == bean.name) {
                        mBookData[i].web_new_chapter = WebDataUtils.getContentByRule(doc, rule.new_chapter_rule)
                        doc.select(rule.title_url_rule).attr("href")
                        mBookData[i].web_url = rule.url
                        // When the new-chapter rule gives an empty text, the last entry of the
                        // chapter list is used. An empty chapter list gives index -1, which
                        // throws, and the catch below logs it.
                        if (mBookData[i].web_new_chapter == "") {
                            val list = doc.select(rule.chapter_list_rule)
                            mBookData[i].web_new_chapter = list.get(list.size - 1).select(rule.chapter_url_rule).text()
                        }
                    }
                    rootView!!.findViewById<SCRecyclerView>(R.id.recyclerview).post { mAdapter.notifyDataSetChanged() }
                } catch (e: Exception) {
                    // A failure for one book is logged and does not stop the threads for the other
                    // books.
                    Logger.i("fragmentShelfBook", "书架获取新章节异常$e")
                }
            }).start()
        }
    }

    private fun clearData() {
        // With nothing to clear, the user gets a toast and no dialog is shown.
        if (mBookData.size == 0) {
            ToastUtils.showMessage(mActivity!!, "无历史记录")
            return
        }
        GetDialog.titleMessageWindow(mActivity!!, "清空阅读历史", "确认清空阅读历史？", null, object : GetDialog.OnClick {
            override fun click(position: Int) {
                // Only dialog choice 1 confirms. The database rows are deleted first, and then the
                // list the adapter holds is emptied.
                if (position == 1) {
                    SqlDataUtils.delReadHistory(1)
                    mBookData.clear()
                    mAdapter.setList(mBookData)
                    mAdapter.notifyDataSetChanged()
                }
            }
        }, false)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every returned result reloads the history, whatever the request or result code.
        mBookData.clear()
        initData()
    }

    override fun click(v: View, arg: Int) {

    }

}
