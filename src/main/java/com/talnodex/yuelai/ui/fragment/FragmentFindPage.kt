/*
 * Fetches up to 30 recommendations of one kind through RClient and shows them in a grid. show
 * keeps the same list in books, so a tapped grid position maps to its entry. Loading starts from
 * initData when the event number is 0, or from a matching MessageEvent. That path needs the
 * EventBus registration made in onCreate and dropped in onDestroy. Success and failure both end in
 * show, which acts only once initView has stored the root view.
 */
package com.talnodex.yuelai.ui.fragment

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.GridView
import com.talnodex.yuelai.R
import com.talnodex.yuelai.bean.BaseBean
import com.talnodex.yuelai.bean.BookBean
import com.talnodex.yuelai.bean.MessageEvent
import com.talnodex.yuelai.net.RClient
import com.talnodex.yuelai.net.ResponseCallBack
import com.talnodex.yuelai.ui.activity.BookDetailsActivity
import com.talnodex.yuelai.ui.adapter.BookShowAdapter
import com.talnodex.yuelai.ui.base.BaseFragment
import com.talnodex.yuelai.utils.QUtils
import com.talnodex.yuelai.video.ui.VideoDetailsActivity
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * One page of the Discover tab for one kind ("book", "comic", "video", "voice"): the server's
 * recommendations (book/comic/vod reco) in a grid; a tap opens the details screen. A kind without
 * recommendations shows the empty state. A page with an event number loads when FragmentFind posts
 * that MessageEvent (its tab was chosen); the others load with their view.
 */
abstract class FragmentFindPage(private val type: String, private val event: Int = 0) : BaseFragment() {
    private var root: View? = null
    private var books: List<BookBean> = ArrayList()

    override fun getLayout(): Int = R.layout.fragment_find_page

    override fun initView(rootView: View) {
        super.initView(rootView)
        root = rootView
        val grid = rootView.findViewById<GridView>(R.id.gv_find)
        // Same columns as the details screen's recommendations: 4 for novels, 3 otherwise.
        grid.numColumns = if (type == "book") 4 else 3
        // Indexes books, which show sets to the same list it hands the grid adapter. Before the
        // first show the grid has no adapter, so there are no items to tap.
        grid.setOnItemClickListener { _, _, position, _ -> openBook(books[position]) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (event != 0) {
            // The page registers before its view exists, so an event can arrive before initView;
            // show then returns without drawing.
            EventBus.getDefault().register(this)
        }
    }

    override fun onDestroy() {
        if (event != 0) {
            EventBus.getDefault().unregister(this)
        }
        super.onDestroy()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(msg: MessageEvent) {
        // Each number belongs to one page, so the comic page (5002) ignores 5001 meant for the
        // video page.
        if (msg.what == event) {
            loadData()
        }
    }

    override fun initData() {
        if (event == 0) {
            loadData()
        }
    }

    fun loadData() {
        val callBack = object : ResponseCallBack<BaseBean<BookBean>> {
            override fun success(resultBean: BaseBean<BookBean>?) {
                // A missing body or list counts as empty, so the grid clears and the empty state
                // shows.
                show(resultBean?.list ?: ArrayList())
            }

            override fun fail(msg: String?) {
                show(ArrayList())
            }
        }
        val map: MutableMap<String, Any?> = HashMap()
        map["size"] = 30
        // voice has no recommendation call and goes straight to the empty state.
        when (type) {
            "book" -> RClient.getImpl(mActivity, false).getBookReco(map, callBack)
            "comic" -> RClient.getImpl(mActivity, false).getComicReco(map, callBack)
            "video" -> RClient.getImpl(mActivity, false).getVideoReco(map, callBack)
            else -> show(ArrayList())
        }
    }

    private fun show(list: List<BookBean>) {
        // Before initView there is no grid to fill; the result is dropped and books keeps its old
        // value.
        val rootView = root ?: return
        books = list
        rootView.findViewById<GridView>(R.id.gv_find).adapter = BookShowAdapter(mActivity, list)
        rootView.findViewById<View>(R.id.no_message).visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun openBook(book: BookBean) {
        // Goes on only when QUtils.isFastClick() returns true.
        if (!QUtils.isFastClick()) {
            return
        }
        val intent: Intent
        // Video details start at playIndex 0; books and comics pass their kind to the details
        // screen instead.
        if (type == "video") {
            intent = Intent(mActivity, VideoDetailsActivity::class.java)
            intent.putExtra("playIndex", 0)
        } else {
            intent = Intent(mActivity, BookDetailsActivity::class.java)
            intent.putExtra("type", type)
        }
        intent.putExtra("name", book.name)
        intent.putExtra("web_id", book.web_id)
        startActivity(intent)
    }

    override fun click(v: View?, arg: Int) {}
}
