/*
 * Lists downloaded comics that have at least one cached chapter and lets the user select and
 * delete them. initData reads cache records from SqlDataUtils into mBookData, which feeds a
 * ShelfAdapter. Pull-to-refresh, returning from the reader and finishing a delete all clear the
 * list first and then call initData again. A broadcast whose type is 1 toggles edit mode.
 * FragmentDownloadComicItemClick reads mode, mAdapter and mBookData to either select a row or open
 * the reader.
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

import com.talnodex.yuelai.R
import com.talnodex.yuelai.bean.BookBean
import com.talnodex.yuelai.other.LinearLayoutDecoration
import com.talnodex.yuelai.ui.adapter.ShelfAdapter
import com.talnodex.yuelai.ui.base.BaseFragment
import com.talnodex.yuelai.ui.view.GetDialog
import com.talnodex.yuelai.ui.view.LoadDialogFragment
import com.talnodex.yuelai.ui.view.screcyclerview.SCRecyclerView
import com.talnodex.yuelai.utils.QUtils
import com.talnodex.yuelai.utils.SqlDataUtils
import com.talnodex.yuelai.utils.doAsync
import com.talnodex.yuelai.utils.uiThread

class FragmentDownloadComic : BaseFragment() {
    var pagejs: Int = 0
    var page: Int = 0
    var total = 0
    /**
     * Rows are looked up in this list by position, both by the adapter and by
     * FragmentDownloadComicItemClick. initData only appends to it, so every reload path clears it
     * first.
     */
    lateinit var mBookData: MutableList<BookBean>
    /**
     * This is reassigned after each delete, so other code must read it through this field rather
     * than keep its own reference.
     */
    internal lateinit var mAdapter: ShelfAdapter
    /**
     * This is the edit mode flag: true shows the edit bar and makes a row tap select the row
     * instead of opening the reader. It is flipped by the broadcast receiver and by a finished
     * delete.
     */
    internal var mode = false

    private var pull_state = false
    private var otherClick: FragmentDownloadComicOtherClick = FragmentDownloadComicOtherClick()
    /**
     * This is handed to every ShelfAdapter created here, so row taps still reach this fragment
     * after the adapter is rebuilt.
     */
    internal var itemClick = FragmentDownloadComicItemClick(this)

    override fun addHandler(): String {
        return "download_comic"
    }

    override fun dealMessage(msg: Message) {
        super.dealMessage(msg)
    }

    override fun getLayout(): Int {

        return R.layout.common_activity_reccycler
    }

    override fun initView(rootView: View) {
        initRecycleView(rootView)
        rootView.findViewById<TextView>(R.id.tv_all).setOnClickListener(MyClick())
        rootView.findViewById<TextView>(R.id.tv_delete).setOnClickListener(MyClick())
        mBookData = ArrayList<BookBean>()
        mAdapter = ShelfAdapter(requireContext(), mBookData, itemClick, null)
        mAdapter.setType(1)
        rootView.findViewById<SCRecyclerView>(R.id.recyclerview).addItemDecoration(
                LinearLayoutDecoration(QUtils.dip2px(requireContext(), 15f), true))
        rootView.findViewById<SCRecyclerView>(R.id.recyclerview).setAdapter(mAdapter)
        rootView.findViewById<SCRecyclerView>(R.id.recyclerview).addOnScrollListener(ScrollListener())
        // The receiver registered here is unregistered in onDestroyView, which keeps registration
        // paired with the view's lifetime.
        val filter = IntentFilter()
        filter.addAction("com.mine.download")
        QUtils.registerOwnReceiver(requireContext(), localReceiver, filter)
    }


    override fun onDestroyView() {
        super.onDestroyView()
        requireContext().unregisterReceiver(localReceiver)
    }

    private fun initRecycleView(rootView: View) {
        val manager = LinearLayoutManager(context)
        manager.orientation = LinearLayoutManager.VERTICAL
        rootView.findViewById<SCRecyclerView>(R.id.recyclerview).setLoadingListener(loadingListener)
        rootView.findViewById<SCRecyclerView>(R.id.recyclerview).isPullRefreshEnabled = true
        // Loading more is off and onLoadMore is empty; initData loads every cached book in one
        // pass.
        rootView.findViewById<SCRecyclerView>(R.id.recyclerview).isLoadingMoreEnabled = false
        rootView.findViewById<SCRecyclerView>(R.id.recyclerview).itemViewCacheSize = 200
        rootView.findViewById<SCRecyclerView>(R.id.recyclerview).setHasFixedSize(true)
        rootView.findViewById<SCRecyclerView>(R.id.recyclerview).isNestedScrollingEnabled = false
        rootView.findViewById<SCRecyclerView>(R.id.recyclerview).layoutManager = manager
    }

    private val loadingListener = object : SCRecyclerView.LoadingListener {
        override fun onRefresh() {
            page = 1
            pagejs = 0
            pull_state = true
            // The list must be cleared before initData because initData appends rather than
            // replaces.
            mBookData.clear()
            initData()
        }

        override fun onLoadMore() {

        }
    }

    override fun click(v: View?, arg: Int) {
        when (v!!.id) {
            // tv_all selects every row, and tv_delete passes the adapter's deleteList to
            // clearData.
            R.id.tv_all -> {
                mAdapter.chooseAll()

            }
            R.id.tv_delete -> {
                clearData(mAdapter.deleteList)
            }
        }
    }

    override fun initData() {
        // Only books with a cached chapter count above zero are kept, and that count is stored on
        // the bean. For example, three records with counts 0, 4 and 2 add two rows showing 4 and
        // 2, and the empty view is hidden.
        var list = SqlDataUtils.selectAllCacheBook(2)
        for (i in 0 until list.size) {
            var num = SqlDataUtils.selectCacheChapterNum(list.get(i).id.toInt())
            if (num > 0) {
                list.get(i).setCache_num(num)
                mBookData.add(list.get(i))
            }
        }
        if (mBookData.size > 0) {
            getRootView()!!.findViewById<ConstraintLayout>(R.id.no_message).visibility = View.GONE
            mAdapter.setList1(mBookData)
            mAdapter.notifyDataSetChanged()
        } else {
            // When no book qualifies, the empty-state view is shown and the adapter is not
            // notified.
            getRootView()!!.findViewById<ConstraintLayout>(R.id.no_message).visibility = View.VISIBLE
        }
        // Both completion calls run on every pass, so the refresh indicator stops whether or not
        // anything was found.
        getRootView()!!.findViewById<SCRecyclerView>(R.id.recyclerview).loadMoreComplete()
        getRootView()!!.findViewById<SCRecyclerView>(R.id.recyclerview).refreshComplete()
    }

    private fun clearData(list: List<BookBean>) {
        // With nothing selected, no confirmation dialog is shown.
        if (list.size == 0)
            return
        GetDialog.titleMessageWindow(mActivity!!, "删除下载记录", "确认删除已选记录？", null, object : GetDialog.OnClick {
            override fun click(position: Int) {
                val loadDialog = LoadDialogFragment()
                loadDialog.show(childFragmentManager, "")
                // File and record deletion run off the main thread while the loading dialog is
                // shown.
                doAsync {
                    // Remove the cached images of every chapter before dropping the book record
                    for (bean in list) {
                        var caches = SqlDataUtils.selectChapterCacheList(bean.getId().toInt())
                        if (caches != null && caches.size > 0) {
                            for (cache in caches) {
                                var imgs = SqlDataUtils.getComicImg(cache.id.toInt()).image
                                if (imgs != null) {
                                    for (img in imgs) {
                                        // Each image of each cached chapter has its cached file
                                        // looked up, and the file is deleted when one is returned.
                                        val imgf = GlideDeleUti.getCache(requireContext(), img)
                                        if (imgf != null) imgf.delete()
                                    }
                                }
                            }
                        }
                        // The book record is removed after its image files, whether or not any
                        // chapter or image list was found.
                        SqlDataUtils.deleteCacheBook(bean.getId().toInt())
                    }
                    uiThread {
                        // The list and mode change on the main thread, before the edit bar
                        // visibility below follows the new value.
                        mBookData.clear()
                        // If edit mode was on, as it is while rows can be selected, this turns it
                        // off and hides the edit bar.
                        mode = !mode
                        loadDialog.dismiss()
                        view!!.findViewById<ConstraintLayout>(R.id.edit_layout_layout).setVisibility(if (mode) View.VISIBLE else View.GONE)
                        // The new adapter drops the old selection state and gets the same list and
                        // item click.
                        mAdapter = ShelfAdapter(getContext()!!, mBookData, itemClick, null)
                        mAdapter.setType(1)
                        getRootView()!!.findViewById<SCRecyclerView>(R.id.recyclerview).setAdapter(mAdapter)
                        // The lookup uses !!, so a handler registered under "record" must exist
                        // when a delete finishes; it receives what 3001.
                        QUtils.getHandlers().get("record")!!.sendEmptyMessage(3001)
                        initData()
                    }
                }
            }
        }, false)
    }


    /**
     * The list reloads for any request and result code, including the return from the reader
     * opened with code 101.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        mBookData.clear()
        initData()
    }

    var localReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val bundle = intent.extras
            // Only extras with type 1 toggle edit mode; a missing bundle or any other type is
            // ignored. The adapter receives the new mode along with the edit bar change.
            if (bundle?.getInt("type") == 1) {
                mode = !mode
                view!!.findViewById<ConstraintLayout>(R.id.edit_layout_layout).setVisibility(if (mode) View.VISIBLE else View.GONE)
                mAdapter.setMode(mode)
            }
        }
    }

}
