/*
 * Shows the shelf rows stored locally for one type as a selectable list and deletes the chosen
 * ones. The intent's "type" extra picks the type, whose string form is the shelf key for
 * SqlDataUtils and is also passed to the adapter. getShelfData reads the rows and hands them to
 * ShelfAdapter, whose deleteList holds the current selection. Row taps and the select-all button
 * change that selection and the "删除(n)" label. Confirming a delete runs deleteShelf, which removes
 * rows locally and, when logged in, on the server; delResultSelect then shows a toast and reloads,
 * and a reload that finds no rows closes the activity.
 */
package com.talnodex.yuelai.ui.activity

import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.talnodex.yuelai.R
import com.talnodex.yuelai.bean.BookBean
import com.talnodex.yuelai.bean.ComicBean
import com.talnodex.yuelai.inf.OnRecyclerViewClickListener
import com.talnodex.yuelai.net.RClient
import com.talnodex.yuelai.net.ResponseCallBack
import com.talnodex.yuelai.other.LinearLayoutDecoration
import com.talnodex.yuelai.ui.adapter.ShelfAdapter
import com.talnodex.yuelai.ui.base.BaseActivity
import com.talnodex.yuelai.ui.view.GetDialog
import com.talnodex.yuelai.utils.Logger
import com.talnodex.yuelai.utils.QUtils
import com.talnodex.yuelai.utils.SqlDataUtils
import com.talnodex.yuelai.utils.ToastUtils

import java.util.Arrays

class ShelfMangerActivity : BaseActivity() {
    private lateinit var adapter:ShelfAdapter
    /**
     * Last list read by getShelfData; null until the first read.
     */
    private var mDataList: List<BookBean>? = null
    /**
     * Shelf type, set once in initView before the first read; as text ("1", "2" or "0") it selects
     * and deletes rows in SqlDataUtils.
     */
    private var mType: Int = 0

    override fun getStateView(): View? {
        return findViewById(R.id.top_view_state)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.shelf_manger_acitvity)

        initView()
        // initView must run first, because getShelfData reads mType and pushes rows into the
        // adapter that are both set up there.
        initData()
    }

    private fun initData() {
        getShelfData()
    }

    private fun initView() {
        findViewById<TextView>(R.id.top_title).text = "编辑书架"

        findViewById<TextView>(R.id.top_back).setOnClickListener(MyClick())
        findViewById<TextView>(R.id.tv_delete).setOnClickListener(MyClick())
        findViewById<TextView>(R.id.select_all).setOnClickListener(MyClick())

        val layoutManager = LinearLayoutManager(mActivity)
        layoutManager.orientation = LinearLayoutManager.VERTICAL

        // Any value other than "book" or "comic", including a missing extra, gives 0.
        mType = when (intent.getStringExtra("type")) {
            "book" -> 1
            "comic" -> 2
            else -> 0
        }
        findViewById<RecyclerView>(R.id.recyclerview).layoutManager = layoutManager
        findViewById<RecyclerView>(R.id.recyclerview).addItemDecoration(LinearLayoutDecoration(QUtils.dip2px(mActivity, 5f), true))

        // The adapter starts with no data. Each row tap passes its position to choose, and the
        // label then shows the size of deleteList, so three selected rows read "删除(3)".
        adapter = ShelfAdapter(mActivity,null,object :OnRecyclerViewClickListener{
            override fun click(position: Int) {
                adapter.choose(position)
                findViewById<TextView>(R.id.tv_delete).text = "删除(" + adapter.deleteList.size + ")"
            }
        },null)
        adapter.setType(mType)
        findViewById<RecyclerView>(R.id.recyclerview).adapter = adapter
    }

    override fun click(v: View?, arg: Int) {
        when (v!!.id) {
            R.id.top_back -> {
                finish()
            }
            R.id.select_all -> {
                adapter.chooseAll()
                // The label and the count follow the adapter's flags: with every row selected the
                // next press offers "取消全选".
                if (adapter.deleteList.size == adapter.itemCount) {
                    findViewById<TextView>(R.id.select_all).text = "取消全选"
                } else {
                    findViewById<TextView>(R.id.select_all).text = "全选"
                }
                findViewById<TextView>(R.id.tv_delete).text = "删除(" + adapter.deleteList.size + ")"
            }
            R.id.tv_delete -> {
                // Only a dialog result other than 0 runs deleteShelf; a 0 leaves the selection as
                // it is.
                GetDialog.commonConfirmPop(mActivity, "删除书库", "确认删除选中内容！", object : GetDialog.OnClick {
                    override fun click(pos: Int) {
                        if (pos != 0) {
                            deleteShelf()
                        }
                    }
                })
            }
        }
    }

    /**
     * 删除所选书架内容
     */
    private fun deleteShelf() {
        //删除选中
        val list = adapter.deleteList
        // An empty selection returns at once, with no toast and no reload.
        if (list.size == 0)
            return
        val array = arrayOfNulls<String>(list.size)

        val size = list.size
        // Logged in, a book or comic shelf loses its local rows only once the server has deleted
        // them, so a refused delete leaves both shelves as they were.
        val localNow = !QUtils.user.isLogin || (mType != 1 && mType != 2)
        for (i in 0 until size) {
            //从本地数据库删除
            if (localNow) SqlDataUtils.deleteShelf(list[i].name,mType.toString())
            // Each name is wrapped in double quotes so that Arrays.toString below gives a
            // JSON-style array: names A and B become the text ["A", "B"], sent as the "name"
            // parameter.
            array[i] = "\"" + list[i].name + "\""
        }
        val params1: MutableMap<String, Any> = LinkedHashMap()
        params1["type"] = "cases"
        val jsonStr = Arrays.toString(array)
        params1["name"] = jsonStr

        // Logged out, only the local rows go; the list reloads at once.
        if (!QUtils.user.isLogin) {
            delResultSelect()
        } else if(mType == 1){
            RClient.getImpl(mActivity).getBookDel(params1,object : ResponseCallBack<BookBean> {
                override fun success(resultBean: BookBean?) {
                    // list is the adapter's deleteList taken before the request; the local rows
                    // are removed only here, after the server has accepted the delete.
                    for (book in list) SqlDataUtils.deleteShelf(book.name, mType.toString())
                    delResultSelect()
                }
                override fun fail(msg: String) {
                    Logger.i("shelfMangerActivity", "异常：" + msg)
                    // The local rows stay; the user is told the server failed.
                    delResultSelect(msg)
                }
            })
        }else if(mType == 2){
            RClient.getImpl(mActivity).getComicDel(params1,object : ResponseCallBack<ComicBean> {
                override fun success(resultBean: ComicBean?) {
                    for (book in list) SqlDataUtils.deleteShelf(book.name, mType.toString())
                    delResultSelect()
                }
                override fun fail(msg: String) {
                    Logger.i("shelfMangerActivity", "异常：" + msg)
                    delResultSelect(msg)
                }
            })
        }


    }
    /**
     * 删除完成
     */
    private fun delResultSelect(msg: String = "删除成功") {
        // With no argument the toast reads "删除成功"; a failure passes the server message instead.
        // The label is reset and getShelfData reloads so the list matches the database.
        ToastUtils.showMessage(mActivity, msg)
        findViewById<TextView>(R.id.tv_delete).text = "删除"
        getShelfData()
    }

    /**
     * 读取书架数据
     */
    private fun getShelfData() {
        mDataList = SqlDataUtils.selectShelf(mType.toString())
        // When no rows remain the activity finishes; finish does not return, so the empty-state
        // branch below still runs.
        if(mDataList!!.size == 0){
            finish()
        }
        Logger.i("shelfBook", mDataList.toString())
        //如果书籍信息＞0
        if (mDataList!!.size > 0) {
            // The adapter gets a mutable copy of the list, and setMode(true) is applied again
            // after every reload.
            adapter.setList1(mDataList!!.toMutableList())
            findViewById<RecyclerView>(R.id.recyclerview).visibility = View.VISIBLE
            findViewById<ConstraintLayout>(R.id.iv_no_data).visibility = View.GONE
            adapter.setMode(true)
        } else {
            findViewById<RecyclerView>(R.id.recyclerview).visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.iv_no_data).visibility = View.VISIBLE
        }
    }
}
