/*
 * Lists the books that have cached chapters in a pull-to-refresh list, and lets the user open one
 * in the reader or select several and delete them. initData reads the cached books through
 * SqlDataUtils and keeps only those with at least one cached chapter. It adds them to mBookData,
 * which the ShelfAdapter shares. Refreshing, returning from the reader and deleting all clear
 * mBookData before calling initData, so each reload replaces the list. A broadcast with action
 * "com.mine.download" flips the mode flag, which decides whether tapping an item selects it or
 * opens the reader.
 */
package com.talnodex.yuelai.ui.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Message
import android.view.View
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.talnodex.yuelai.R
import com.talnodex.yuelai.bean.BookBean
import com.talnodex.yuelai.inf.OnRecyclerViewClickListener
import com.talnodex.yuelai.other.LinearLayoutDecoration
import com.talnodex.yuelai.read.ui.BookReadActivity
import com.talnodex.yuelai.ui.adapter.ShelfAdapter
import com.talnodex.yuelai.ui.base.BaseFragment
import com.talnodex.yuelai.ui.view.GetDialog
import com.talnodex.yuelai.ui.view.screcyclerview.SCRecyclerView
import com.talnodex.yuelai.utils.QUtils
import com.talnodex.yuelai.utils.SqlDataUtils

import java.io.Serializable

class FragmentDownloadBook : BaseFragment() {
    /**
     * True while in edit mode: item taps toggle selection instead of opening the reader. Flipped
     * by the broadcast receiver and after a confirmed deletion.
     */
    private var mode = false
    /**
     * Created in initView and passed to the adapter as its list. initData only appends to it, so
     * callers clear it first.
     */
    lateinit var mBookData: MutableList<BookBean>
    private lateinit var mAdapter: ShelfAdapter
    var total = 0
    var page = 0
    var pagejs = 0
    override fun getLayout(): Int {
        return R.layout.common_activity_reccycler
    }

    override fun addHandler(): String? {
        return "download_book"
    }

    override fun dealMessage(msg: Message) {
        super.dealMessage(msg)
    }

    override fun initView(rootView: View) {
        initRecycleView(rootView)
        rootView.findViewById<TextView>(R.id.tv_all).setOnClickListener(MyClick())
        rootView.findViewById<TextView>(R.id.tv_delete).setOnClickListener(MyClick())
        mBookData = arrayListOf()
        // The adapter holds this same list instance, so later clear and add calls change what it
        // shows once it is notified.
        mAdapter = ShelfAdapter(requireContext(), mBookData, itemClick, null)
        mAdapter.setType(1)
        rootView.findViewById<SCRecyclerView>(R.id.recyclerview)
            .addItemDecoration(LinearLayoutDecoration(QUtils.dip2px(requireContext(), 15f), true))
        rootView.findViewById<SCRecyclerView>(R.id.recyclerview).adapter = mAdapter

        rootView.findViewById<SCRecyclerView>(R.id.recyclerview).addOnScrollListener(object : RecyclerView.OnScrollListener() {})
        val filter = IntentFilter()
        //添加action
        filter.addAction("com.mine.download")
        // Paired with the unregister call in onDestroyView, so each created view registers the
        // receiver once.
        QUtils.registerOwnReceiver(requireContext(), localReceiver, filter)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        requireContext().unregisterReceiver(localReceiver)
    }

    private fun initRecycleView(rootView: View) {
        val linearLayoutManager = LinearLayoutManager(context)
        linearLayoutManager.orientation = LinearLayoutManager.VERTICAL
        rootView.findViewById<SCRecyclerView>(R.id.recyclerview).setLoadingListener(loadingListener)
        rootView.findViewById<SCRecyclerView>(R.id.recyclerview).setPullRefreshEnabled(true)
        // Only pull-to-refresh is on, because initData loads every cached book in one pass and
        // onLoadMore does nothing.
        rootView.findViewById<SCRecyclerView>(R.id.recyclerview).setLoadingMoreEnabled(false)
        rootView.findViewById<SCRecyclerView>(R.id.recyclerview).setItemViewCacheSize(200)
        rootView.findViewById<SCRecyclerView>(R.id.recyclerview).setHasFixedSize(true)
        rootView.findViewById<SCRecyclerView>(R.id.recyclerview).isNestedScrollingEnabled = false

        rootView.findViewById<SCRecyclerView>(R.id.recyclerview).layoutManager = linearLayoutManager

    }

    private var otherClick = object : View.OnClickListener {
        override fun onClick(v: View?) {
        }
    }

    override fun click(v: View?, arg: Int) {
        when (v!!.id) {
            com.vpapps.R.id.tv_all -> {
                mAdapter.chooseAll()
            }
            com.vpapps.R.id.tv_delete -> {
                // getDeleteList supplies the selected books. clearData returns at once when that
                // list is empty.
                clearData(mAdapter.getDeleteList())
            }
        }
    }

    private var pull_state = false

    private var itemClick = object : OnRecyclerViewClickListener {
        override fun click(position: Int) {
            // In edit mode the tap only marks the row in the adapter.
            if (mode) {
                mAdapter.choose(position)
            } else {
                // When QUtils.isFastClick returns false the tap is dropped and no reader is
                // started.
                if (!QUtils.isFastClick()) {
                    return
                }
                val intent = Intent(mActivity, BookReadActivity::class.java)
                intent.putExtra("book", mBookData[position] as Serializable)
                intent.putExtra("request_state", 1)
                // onActivityResult reloads the list for any request and result code, so chapter
                // counts that changed while reading are shown.
                startActivityForResult(intent, 101)
            }
        }
    }
    private val loadingListener: SCRecyclerView.LoadingListener = object : SCRecyclerView.LoadingListener {
        override fun onRefresh() {
            // Resets the paging counters and empties the list before reloading, so the refreshed
            // result does not duplicate old rows.
            page = 1
            pagejs = 0
            pull_state = true
            mBookData.clear()
            initData()
        }

        override fun onLoadMore() {
        }
    }

    override fun initData() {
        var cacheStorys = SqlDataUtils.selectAllCacheBook(1)
        for (i in 0 until cacheStorys.size) {
            // The cached chapter count is looked up by book id. For example, a book with 0 cached
            // chapters is skipped, and one with 12 is shown with cache_num 12.
            var size = SqlDataUtils.selectCacheChapterNum(cacheStorys[i].id.toInt());
            if (size > 0) {
                cacheStorys[i].cache_num = size
                mBookData.add(cacheStorys[i])

            }
        }

        // With no qualifying books the empty-state layout is shown and the adapter is not
        // notified.
        if (mBookData.size > 0) {
            rootView!!.findViewById<ConstraintLayout>(R.id.no_message).visibility = View.GONE
            mAdapter.setList1(mBookData)
            mAdapter.notifyDataSetChanged()
        } else {
            rootView!!.findViewById<ConstraintLayout>(R.id.no_message).visibility = View.VISIBLE
        }
        // Both completion calls run whether or not books were found, so the refresh indicator
        // stops either way.
        rootView!!.findViewById<SCRecyclerView>(R.id.recyclerview).loadMoreComplete()
        rootView!!.findViewById<SCRecyclerView>(R.id.recyclerview).refreshComplete()
    }

    private fun clearData(list: MutableList<BookBean>) {
        if (list.size == 0) {
            return
        }
        // The rows are deleted only after the user confirms in the dialog; dismissing it changes
        // nothing.
        GetDialog.titleMessageWindow(mActivity!!, "删除下载记录", "确认删除已选记录？", null, object : GetDialog.OnClick {
            override fun click(position: Int) {
                // Each selected book is deleted by its id.
                for (bean in list) {
                    SqlDataUtils.deleteCacheBook(bean.id.toInt())
                }
                mBookData.clear()
                // Flipping mode leaves edit mode when the deletion started there, and the edit bar
                // is hidden to match.
                mode = !mode
                getView()!!.findViewById<ConstraintLayout>(R.id.edit_layout_layout).visibility = if (mode) View.VISIBLE else View.GONE
                // A fresh adapter replaces the old one, so the old adapter's selection state is
                // discarded.
                mAdapter = ShelfAdapter(getContext()!!, mBookData, itemClick, null)
                mAdapter.setType(1)
                rootView!!.findViewById<SCRecyclerView>(R.id.recyclerview).adapter = mAdapter
                // Sends message 3001 to the handler registered under "record"; the !! throws if no
                // such handler is registered.
                QUtils.handlers["record"]!!.sendEmptyMessage(3001)

                initData()

            }
        }, false)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        mBookData.clear()
        initData()
    }

    var localReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // An intent without extras is ignored. Bundle.getInt returns 0 for a missing "type",
            // so an intent with other extras also toggles edit mode.
            val bundle = intent.extras ?: return
            val type = bundle.getInt("type")
            if (type == 0) {
                // Flips edit mode and passes it to the adapter, so the rows and the edit bar
                // switch together.
                mode = !mode
                getView()!!.findViewById<ConstraintLayout>(R.id.edit_layout_layout).visibility = if (mode) View.VISIBLE else View.GONE
                mAdapter.setMode(mode)
            }
        }
    }

}
