/*
 * Shows the stored video history (history type "3" from SqlDataUtils) in a pull-to-refresh list,
 * opens VideoDetailsActivity when a row is tapped, and lets the user clear that history. initView
 * must run before initData, because it creates the adapter, the empty list and the receiver. Every
 * load goes through initData, which rereads the whole history, hands it to the adapter and toggles
 * the empty-state view. Clearing can be triggered in two ways: handler message 3002, or a
 * "com.mine.history" broadcast whose type is 2. Both go through one confirm dialog. Returning from
 * any started activity reloads the list.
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
import com.talnodex.yuelai.inf.OnRecyclerViewClickListener
import com.talnodex.yuelai.other.LinearLayoutDecoration
import com.talnodex.yuelai.ui.adapter.ReadRecordAdapter
import com.talnodex.yuelai.ui.base.BaseFragment
import com.talnodex.yuelai.ui.view.GetDialog
import com.talnodex.yuelai.ui.view.screcyclerview.SCRecyclerView
import com.talnodex.yuelai.utils.QUtils
import com.talnodex.yuelai.utils.SqlDataUtils
import com.talnodex.yuelai.utils.ToastUtils
import com.talnodex.yuelai.video.ui.VideoDetailsActivity

import java.util.ArrayList

class FragmentRecordVideo : BaseFragment() {
    var page = 0
    private var pull_state = false
    var pagejs = 0
    /**
     * Replaced by a fresh query on every initData, and the adapter receives this same list through
     * setList.
     */
    lateinit var mBookData: MutableList<BookBean>
    var total = 0
    private lateinit var mAdapter: ReadRecordAdapter

    override fun getLayout(): Int {
        return R.layout.common_activity_reccycler
    }

    override fun addHandler(): String {
        // Messages posted under this handler name are delivered to dealMessage.
        return "record_video"
    }

    override fun dealMessage(msg: Message) {
        super.dealMessage(msg)
        when (msg.what) {
            // 3002 arrives through the "record_video" handler and uses the same confirm dialog
            // as the broadcast.
            3002 -> {
                clearData()
            }
        }

    }

    override fun click(v: View, arg: Int) {//点击事件

    }

    private lateinit var mView: View
    override fun initView(rootView: View) {
        // Sets the layout manager and loading listener before the adapter and decoration are
        // attached below.
        this.initRecycleView(rootView)
        mView = rootView
        this.mAdapter = ReadRecordAdapter(
            requireContext(),
            null,
            itemClick
        )
        //3 視频
        this.mAdapter.type = 3
        // Adds 15dp spacing, converted to pixels for this device.
        rootView.findViewById<SCRecyclerView>(R.id.recyclerview)
            .addItemDecoration(
                LinearLayoutDecoration(
                    QUtils.dip2px(requireContext(), 15f), true
                )
            )
        rootView.findViewById<SCRecyclerView>(R.id.recyclerview).adapter = this.mAdapter
        rootView.findViewById<SCRecyclerView>(R.id.recyclerview)
            .addOnScrollListener(object : RecyclerView.OnScrollListener() {})
        // Starts empty so that clearData and taps work before the first initData.
        this.mBookData = ArrayList()

        val filter = IntentFilter()
        filter.addAction("com.mine.history")
        // Paired with the unregister in onDestroyView, so each created view registers the receiver
        // once.
        QUtils.registerOwnReceiver(requireContext(), localReceiver, filter)
    }


    var localReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val bundle = intent.extras
            // A broadcast without extras is ignored. Only type 2 clears this list.
            if (bundle?.getInt("type") == 2) {
                clearData()
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        requireContext().unregisterReceiver(localReceiver)
    }
    private val itemClick = object : OnRecyclerViewClickListener {
        override fun click(position: Int) {
            // Returns early when isFastClick reports false, which drops repeated taps.
            if (!QUtils.isFastClick()) return

            println(position.toString() + " 当前点数据下标 " + mBookData[position].toString())
            val intent = Intent(context, VideoDetailsActivity::class.java)
            intent.putExtra("name", mBookData[position].name)
            intent.putExtra("web_id", mBookData[position].web_id)
            // The stored chapter_index is passed as the playIndex extra.
            intent.putExtra("playIndex", mBookData[position].chapter_index)
            // onActivityResult does not check this request code or the result, so any return
            // reloads the list.
            startActivityForResult(intent, 2003)
        }
    }

    override fun initData() {
        // The history type is the string "3" here, while delReadHistory in clearData takes the Int
        // 3.
        mBookData = SqlDataUtils.selectReadHistory("3")

        // Either a refresh or a load-more can start initData, so both spinners are stopped.
        this.rootView!!.findViewById<SCRecyclerView>(R.id.recyclerview).loadMoreComplete()
        this.rootView!!.findViewById<SCRecyclerView>(R.id.recyclerview).refreshComplete()
        this.mAdapter.setList(mBookData)
        this.mAdapter.notifyDataSetChanged()
        // An empty result shows the no_message layout in place of the list.
        if (mBookData.isNotEmpty()) {
            this.rootView!!.findViewById<ConstraintLayout>(R.id.no_message).visibility = View.GONE
        } else {
            this.rootView!!.findViewById<ConstraintLayout>(R.id.no_message).visibility = View.VISIBLE
        }
    }

    private fun initRecycleView(rootView: View) {
        val mLayoutManager = LinearLayoutManager(context)
        mLayoutManager.orientation = RecyclerView.VERTICAL
        rootView.findViewById<SCRecyclerView>(R.id.recyclerview).setLoadingListener(loadingListener)
        rootView.findViewById<SCRecyclerView>(R.id.recyclerview).setPullRefreshEnabled(true)
        rootView.findViewById<SCRecyclerView>(R.id.recyclerview).setLoadingMoreEnabled(true)
        rootView.findViewById<SCRecyclerView>(R.id.recyclerview).setItemViewCacheSize(200)
        rootView.findViewById<SCRecyclerView>(R.id.recyclerview).setHasFixedSize(true)
        rootView.findViewById<SCRecyclerView>(R.id.recyclerview).isNestedScrollingEnabled = false
        rootView.findViewById<SCRecyclerView>(R.id.recyclerview).layoutManager = mLayoutManager

    }

    private val loadingListener: SCRecyclerView.LoadingListener = object : SCRecyclerView.LoadingListener {
        override fun onRefresh() {
            // Resets paging state. initData ignores page, so a refresh always shows the full
            // history.
            page = 1
            pagejs = 0
            pull_state = true
            initData()
        }

        override fun onLoadMore() {
            // After a refresh pagejs is 0, and nothing shown here changes it, so this test is
            // false. Each load-more then takes the else branch: page goes 1→2 and the whole list
            // is reloaded.
            if (pagejs != 0 && page >= pagejs) {
                ToastUtils.showMessage(mActivity!!, "没有更多内容了")
                //加载更多完成
                requireView().findViewById<SCRecyclerView>(R.id.recyclerview).loadMoreComplete()
                requireView().findViewById<SCRecyclerView>(R.id.recyclerview)
                    .setLoadingMoreEnabled(false)
            } else {
                page++
                initData()
            }
        }

    }

    private fun clearData() {//清空数据
        // With nothing stored, a toast is shown instead of the dialog.
        if (mBookData.isEmpty()) {
            ToastUtils.showMessage(mActivity!!, "无历史记录")
            return
        }
        GetDialog.titleMessageWindow(
            mActivity!!,
            "清空阅读历史",
            "确认清空阅读历史？",
            null,
            object : GetDialog.OnClick {
                override fun click(state: Int) {
                    //确认后删除视频记录并刷新列表
                    SqlDataUtils.delReadHistory(3)
                    // Emptying the local list first means the adapter stops showing deleted rows
                    // even before initData queries again. That query then finds nothing and shows
                    // the empty state.
                    mBookData.clear()
                    mAdapter.setList(mBookData)
                    mAdapter.notifyDataSetChanged()
                    initData()
                }
            },
            false
        )
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // initData replaces mBookData anyway. Clearing it first drops the old rows right away.
        mBookData.clear()
        initData()
    }

}
