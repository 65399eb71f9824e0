/*
 * Shows the comic reading history stored in the local database as a pull-to-refresh list, and lets
 * the user open an entry or clear the history. initView sets up the SCRecyclerView and the
 * adapter, and registers a receiver for the "com.mine.history" broadcast. initData then reloads
 * the whole history and toggles the empty-state view. Opening an item starts ComicReadActivity for
 * a result, and coming back triggers a full reload. A clear request can arrive as handler message
 * 3002 or as a broadcast whose type is 1, and both go through clearData.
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
import com.talnodex.yuelai.comic.ui.ComicReadActivity
import com.talnodex.yuelai.inf.OnRecyclerViewClickListener
import com.talnodex.yuelai.other.LinearLayoutDecoration
import com.talnodex.yuelai.ui.adapter.ReadRecordAdapter
import com.talnodex.yuelai.ui.base.BaseFragment
import com.talnodex.yuelai.ui.view.GetDialog
import com.talnodex.yuelai.ui.view.screcyclerview.SCRecyclerView
import com.talnodex.yuelai.utils.CatchUtils
import com.talnodex.yuelai.utils.Logger
import com.talnodex.yuelai.utils.QUtils
import com.talnodex.yuelai.utils.SqlDataUtils
import com.talnodex.yuelai.utils.ToastUtils
import com.talnodex.yuelai.utils.WebDataUtils
import java.io.Serializable
import java.util.ArrayList

class FragmentRecordCartoon : BaseFragment() {
    private var otherClick = OtherClick()
    lateinit var mAdapter: ReadRecordAdapter
    var total = 0
    var page = 0 //页
    var pagejs = 0   //总页数
    lateinit var mBookData: MutableList<BookBean>
    private lateinit var mView: View
    override fun addHandler(): String {
        return "record_cartoon"
    }

    /**
     * Only what 3002 is acted on; every other message code falls through with no effect.
     */
    override fun dealMessage(msg: Message) {
        super.dealMessage(msg)
        val what = msg.what
        when (what) {
            3002 -> clearData()
            else -> {
            }
        }
    }

    var pull_state = false//下拉刷新标记

    /**
     * initRecycleView runs before the adapter is attached, so the layout manager and loading
     * listener are in place first. mBookData starts empty, so clearData called before the first
     * initData reports no history.
     */
    override fun initView(rootView: View) {
        initRecycleView(rootView)
        mView = rootView;
        // The adapter starts with a null list; initData supplies the real list through setList.
        mAdapter = ReadRecordAdapter(context!!, null, itemClick)
        mAdapter.setType(2)
        mView.findViewById<SCRecyclerView>(R.id.recyclerview).addItemDecoration(
            LinearLayoutDecoration(
                QUtils.dip2px(context!!, 15f),
                true
            )
        )
        mView.findViewById<SCRecyclerView>(R.id.recyclerview).adapter = mAdapter
        mView.findViewById<SCRecyclerView>(R.id.recyclerview).addOnScrollListener(ScrollListener())
        mBookData = ArrayList()

            val localintentFilter = IntentFilter()
            localintentFilter.addAction("com.mine.history")
            // This registration is paired with the unregister in onDestroyView, so the receiver
            // lives only as long as the view.
            QUtils.registerOwnReceiver(context!!, localReceiver, localintentFilter)
    }

    private var itemClick: OnRecyclerViewClickListener =
        object : OnRecyclerViewClickListener {
            override fun click(position: Int) {
                // The click proceeds only when isFastClick returns true; otherwise the tap is
                // dropped.
                if (!QUtils.isFastClick()) {
                    return
                }
                System.out.println(
                    position.toString() + " 当前点数据下标 " + mBookData[position]
                )
                val i = Intent(mActivity, ComicReadActivity::class.java)
                // The book is passed under the key "comic", so its runtime object must be
                // Serializable or the cast throws.
                i.putExtra("comic", mBookData[position] as Serializable)
                startActivityForResult(i, 2003)
            }
        }

    override fun onDestroyView() {
        super.onDestroyView()
        requireContext().unregisterReceiver(localReceiver)
    }
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The request code and result are not checked, so any return from a started activity
        // reloads the list.
        mBookData.clear()
        initData()
    }
    var localReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(
            context: Context,
            intent: Intent
        ) { // 在广播接收器中
            val bundle = intent.extras
            // Only type 1 leads to clearing; a broadcast without extras is ignored.
            val isRefresh = bundle?.getInt("type")
            if (isRefresh == 1) {
                clearData()
            }
        }
    }

    override fun initData() {
        // Replaces the list object rather than filling it, and "2" is the same type passed to the
        // adapter's setType. An empty result is shown with the no_message view.
        mBookData= SqlDataUtils.selectReadHistory("2") as MutableList<BookBean>
        // Both indicators are finished here because the same method serves the first load,
        // pull-to-refresh and load-more.
        rootView!!.findViewById<SCRecyclerView>(R.id.recyclerview).loadMoreComplete()
        rootView!!.findViewById<SCRecyclerView>(R.id.recyclerview).refreshComplete()
        mAdapter.setList(mBookData)
        mAdapter.notifyDataSetChanged()
        if(mBookData.size>0){
            rootView!!.findViewById<ConstraintLayout>(R.id.no_message).visibility = View.GONE
        }else{
            rootView!!.findViewById<ConstraintLayout>(R.id.no_message).visibility = View.VISIBLE
        }
    }

    /**
     * For every book, a separate thread fetches the chapter list page with that site's header and
     * list rules. It updates the newest chapter only when the page title, read with rule mode 2,
     * equals the stored book name.
     */
    private fun getWebChapter() {
        for (index in mBookData.indices) {
            val bookBean: BookBean = mBookData[index]
            val websiteRuleBean: WebsiteRuleBean = CatchUtils.getOneRule(bookBean.web_id, "comic") as WebsiteRuleBean
            val mR = Runnable {
                try {
                    val doc =
                        WebDataUtils.setHttpHeader(bookBean.chapter_list_url, websiteRuleBean.header!!,websiteRuleBean.list_rules)
                    if (WebDataUtils.getContentByRule(doc, websiteRuleBean.title_rule, 2) == bookBean.name) {
                        mBookData[index].web_new_chapter =
                            WebDataUtils.getContentByRule(doc, websiteRuleBean.new_chapter_rule)
                        doc.select(websiteRuleBean.title_url_rule).attr("href")
                        mBookData[index].web_url = websiteRuleBean.url
                        // When the new-chapter rule yields an empty string, the text of the last
                        // element matched by chapter_list_rule is used instead.
                        if (mBookData[index].web_new_chapter == "") {
                            val el = doc.select(websiteRuleBean.chapter_list_rule)
                            mBookData[index].web_new_chapter =
                                el[el.size - 1].select(websiteRuleBean.chapter_url_rule).text()
                        }
                    }
                    // The work runs off the main thread, so the adapter refresh is posted to the
                    // RecyclerView to run on the UI thread.
                    rootView!!.findViewById<SCRecyclerView>(R.id.recyclerview).post {
                        mAdapter.notifyDataSetChanged()
                    }
                } catch (e: Exception) {
                    Logger.i(
                        "fragmentShelfBook",
                        "书架获取新章节异常$e"
                    )
                }
            }
            Thread(mR).start()
        }
    }

    private fun initRecycleView(rootView: View) {
        val manager = LinearLayoutManager(context)
        manager.orientation = RecyclerView.VERTICAL
        rootView.findViewById<SCRecyclerView>(R.id.recyclerview).loadingListener = loadingListener
        rootView.findViewById<SCRecyclerView>(R.id.recyclerview).setPullRefreshEnabled(true)
        rootView.findViewById<SCRecyclerView>(R.id.recyclerview).setLoadingMoreEnabled(true)
        rootView.findViewById<SCRecyclerView>(R.id.recyclerview).setItemViewCacheSize(200)
        rootView.findViewById<SCRecyclerView>(R.id.recyclerview).setHasFixedSize(true)
        rootView.findViewById<SCRecyclerView>(R.id.recyclerview).isNestedScrollingEnabled = false
        rootView.findViewById<SCRecyclerView>(R.id.recyclerview).layoutManager = manager
    }


    /**
     * page and pagejs drive load-more, but initData ignores them and always reloads the full
     * history.
     */
    private val loadingListener: SCRecyclerView.LoadingListener =
        object : SCRecyclerView.LoadingListener {
            override fun onRefresh() {
                page = 1
                pagejs = 0
                pull_state = true
                initData()
            }

            override fun onLoadMore() {
                // pagejs is left at 0 by onRefresh, so the check passes and page goes, for
                // example, from 1 to 2, followed by the same full reload. The else branch is
                // reached only once pagejs is nonzero and page has reached it.
                if (pagejs == 0 || page < pagejs) {
                    page++
                    initData()
                } else {
                    ToastUtils.showMessage(mActivity!!, "没有更多内容了")
                    view!!.findViewById<SCRecyclerView>(R.id.recyclerview).loadMoreComplete()
                    // Load-more stays disabled after this until something enables it again.
                    view!!.findViewById<SCRecyclerView>(R.id.recyclerview).setLoadingMoreEnabled(
                        false
                    )
                }
            }
        }

    private fun clearData() {
        // An empty list gets a toast instead of a confirmation dialog.
        if (mBookData.size == 0) {
            ToastUtils.showMessage(mActivity!!, "无历史记录")
            return
        }
        // The dialog is not cancelable (the final false), and ClearDataOnClick receives this
        // fragment as the handler for the confirm action.
        GetDialog.titleMessageWindow(
            mActivity!!, "清空阅读历史", "确认清空阅读历史？",
            null, ClearDataOnClick(this), false
        )
    }

    override fun click(v: View, arg: Int) {}

    override fun getLayout(): Int {
        // This layout must contain the recyclerview and no_message ids that the methods above look
        // up with findViewById.
        return R.layout.common_activity_reccycler
    }
}
