/*
 * Lists cached books that have at least one cached chapter, and lets the user open one in the
 * reader or, in edit mode, select entries and delete them. initData reads the books through
 * SqlDataUtils, keeps those with a positive chapter count, appends them to mBookData and hands
 * that list to the adapter. Pull-to-refresh, returning from the reader and a confirmed delete all
 * clear mBookData before calling initData, because initData only appends. A broadcast with type 4
 * toggles the edit mode flag, which the receiver, item taps and the delete confirmation all share.
 */
package com.talnodex.yuelai.ui.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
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

/**
 * 离线语音页面
 */

class FragmentDownloadVoice: BaseFragment() {

    /**
     * The same list object is passed to the adapter; any reload must clear it first or entries are
     * duplicated.
     */
    lateinit var mBookData: MutableList<BookBean>
    /**
     * False means a tap opens the reader; true means taps select items and the edit bar is shown.
     */
    private var mode = false
    var page=0
    var pagejs=0
    var total=0
    private lateinit var mAdapter: ShelfAdapter
    private var pull_state=false

    override fun dealMessage(msg: Message) {
        super.dealMessage(msg)

    }

    override fun initView(rootView: View) {
        initRecycleView(rootView)
        rootView.findViewById<TextView>(R.id.tv_all).setOnClickListener(MyClick(0, 1,null))
        rootView.findViewById<TextView>(R.id.tv_delete).setOnClickListener(MyClick(0, 1,null))

        mBookData = ArrayList()
        // Built only after mBookData exists so the adapter receives that list; clearData later
        // replaces this adapter with a fresh one.
        mAdapter = ShelfAdapter(requireContext(), mBookData, itemClick,null)
        mAdapter.setType(1)
        rootView.findViewById<SCRecyclerView>(R.id.recyclerview).addItemDecoration(
            LinearLayoutDecoration(QUtils.dip2px(requireContext(), 15f), true)
        )
        rootView.findViewById<SCRecyclerView>(R.id.recyclerview).adapter = mAdapter

        rootView.findViewById<SCRecyclerView>(R.id.recyclerview).addOnScrollListener(object : RecyclerView.OnScrollListener() {
        })

        val filter = IntentFilter()
        filter.addAction("com.mine.download")
        // Registered here and unregistered in onDestroyView; the two calls must stay paired for
        // each created view.
        QUtils.registerOwnReceiver(requireContext(), localReceiver, filter)

    }

    override fun onDestroyView() {
        super.onDestroyView()
        requireContext().unregisterReceiver(localReceiver)
    }

    private fun initRecycleView(rootView: View){
        val friendLayoutManager = LinearLayoutManager(context)
        friendLayoutManager.orientation = LinearLayoutManager.VERTICAL
        // Pull-to-refresh is enabled and load-more is switched off, which matches the empty
        // onLoadMore below.
        rootView.findViewById<SCRecyclerView>(R.id.recyclerview).setLoadingListener(loadingListener)//添加刷新的监听
        rootView.findViewById<SCRecyclerView>(R.id.recyclerview).isPullRefreshEnabled = true
        rootView.findViewById<SCRecyclerView>(R.id.recyclerview).isLoadingMoreEnabled = false
        rootView.findViewById<SCRecyclerView>(R.id.recyclerview).setItemViewCacheSize(200)
        rootView.findViewById<SCRecyclerView>(R.id.recyclerview).setHasFixedSize(true)
        rootView.findViewById<SCRecyclerView>(R.id.recyclerview).isNestedScrollingEnabled = false
        rootView.findViewById<SCRecyclerView>(R.id.recyclerview).layoutManager = friendLayoutManager

    }

    private val loadingListener: SCRecyclerView.LoadingListener = object : SCRecyclerView.LoadingListener {
        override fun onRefresh() {
            // Refresh resets the counters, empties the list and reloads everything from storage.
            page=1
            pagejs=0
            pull_state=true
            mBookData.clear()
            initData()
        }

        override fun onLoadMore() {

        }
    }

    var localReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A broadcast without extras is ignored.
            val bundle = intent.extras ?: return
            val type = bundle.getInt("type")
            when(type){
                // Type 4 flips edit mode, then shows or hides the edit bar and passes the new mode
                // to the adapter, so all three stay in step.
                4 -> {
                    mode=!mode
                    // Uses the fragment view, which exists while the receiver is registered, since
                    // it is removed in onDestroyView.
                    view!!.findViewById<ConstraintLayout>(R.id.edit_layout_layout).visibility = if(mode) View.VISIBLE else View.GONE
                    mAdapter.setMode(mode)
                }
            }
        }
    }

    private var itemClick = object : OnRecyclerViewClickListener {
        override fun click(position: Int) {
            if (mode) {//enter edit
                mAdapter.choose(position)
            } else {
                // The tap is dropped when isFastClick returns false, so the reader is not opened
                // here.
                if(!QUtils.isFastClick()){return}
                val intent = Intent(mActivity, BookReadActivity::class.java)
                intent.putExtra("book",mBookData[position] as Serializable)
                intent.putExtra("request_state",1)
                // Request code 101 is not checked on return; onActivityResult reloads the list for
                // any result.
                startActivityForResult(intent, 101)
            }
        }
    }

    private var otherClick = object : CusOnClickListener{
        override fun click(v: View, vararg arg: Int) {
        }
    }

    /**
     * Dispatches by view id: tv_all asks the adapter to select every item, and tv_delete passes
     * the adapter's delete list to clearData.
     */
    override fun click(v: View?, arg: Int) {
        when(v!!.id){
            R.id.tv_all -> {
                mAdapter.chooseAll()
            }
            R.id.tv_delete -> {
                clearData(mAdapter.deleteList)
            }
        }
    }

    override fun initData() {
        // Each book id is converted to Int to look up its cached chapter count; for counts 5, 0
        // and 2 the list gets two books with cache_num 5 and 2.
        var list:List<BookBean> = SqlDataUtils.selectAllCacheBook(4)
        for(i in list.indices){
            val allnum = SqlDataUtils.selectCacheChapterNum(list[i].id.toInt())
            if(allnum > 0){
                list[i].cache_num=allnum
                mBookData.add(list[i])
            }
        }
        if(mBookData.size>0){
            rootView!!.findViewById<ConstraintLayout>(R.id.no_message).visibility = View.GONE
            mAdapter.setList1(mBookData)
            mAdapter.notifyDataSetChanged()
        }else{
            rootView!!.findViewById<ConstraintLayout>(R.id.no_message).visibility = View.VISIBLE
        }

        // Both completion calls run on every load, whether or not it came from a pull.
        rootView!!.findViewById<SCRecyclerView>(R.id.recyclerview).loadMoreComplete()
        rootView!!.findViewById<SCRecyclerView>(R.id.recyclerview).refreshComplete()
    }

    private fun clearData(list:MutableList<BookBean>){
        // An empty selection returns without showing the confirmation dialog.
        if(list.size==0){return}
        GetDialog.titleMessageWindow(mActivity!!,"删除下载记录","确认删除已选记录？",null,object : GetDialog.OnClick{
            override fun click(position: Int) {
                // Runs only after the user confirms, deleting each selected book by its Int id.
                for(temp in list){
                    SqlDataUtils.deleteCacheBook(temp.id.toInt())
                }
                mBookData.clear()
                // Delete is only reachable from the edit bar, so flipping mode here leaves edit
                // mode and hides that bar.
                mode=!mode
                view!!.findViewById<ConstraintLayout>(R.id.edit_layout_layout).visibility = if(mode) View.VISIBLE else View.GONE
                // A new adapter replaces the old one, so its selection state starts over for the
                // reloaded list.
                mAdapter = ShelfAdapter(context!!, mBookData, itemClick,null)
                mAdapter.setType(1)
                rootView!!.findViewById<SCRecyclerView>(R.id.recyclerview).adapter = mAdapter
                // Looks up the handler registered under "record" and sends it 3001; the !! throws
                // if no handler is registered under that key.
                val mHandler: Handler = QUtils.getHandlers()["record"]!! as Handler
                mHandler.sendEmptyMessage(3001)
                initData()
            }
        },false)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Clears before reloading because initData appends to mBookData.
        mBookData.clear()
        initData()
    }

    override fun getLayout(): Int {
        return R.layout.common_activity_reccycler
    }

    override fun addHandler(): String {
        // Key under which this fragment's handler is registered, in the same way this code fetches
        // "record".
        return "download_book"
    }

}
