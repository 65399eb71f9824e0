/*
 * Reads the shelf rows of one b_type from SqlDataUtils into a ShelfAdapter and routes taps to the
 * matching reader or player. initView must run before initData, because initData fills the
 * lateinit adapter. Subclasses call initData again from their handlers to reload. The
 * constructor's code picks both the query and the screen that opens.
 */
package com.talnodex.yuelai.ui.fragment

import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.talnodex.yuelai.R
import com.talnodex.yuelai.bean.BookBean
import com.talnodex.yuelai.comic.ui.ComicReadActivity
import com.talnodex.yuelai.inf.OnRecyclerViewClickListener
import com.talnodex.yuelai.read.ui.BookReadActivity
import com.talnodex.yuelai.ui.adapter.ShelfAdapter
import com.talnodex.yuelai.ui.base.BaseFragment
import com.talnodex.yuelai.utils.QUtils
import com.talnodex.yuelai.utils.SqlDataUtils
import com.talnodex.yuelai.video.ui.VideoDetailsActivity
import java.io.Serializable

/**
 * One page of the Bookshelf tab: the local shelf of one kind (b_type 1 novel, 2 comic, 3 video,
 * 4 audio), newest first, with an empty state. A tap opens the reader or player page for result
 * 2003 through the activity, whose onActivityResult refreshes the shelf pages.
 */
abstract class FragmentShelfPage(private val typeCode: Int) : BaseFragment() {
    private lateinit var adapter: ShelfAdapter
    private var root: View? = null

    override fun getLayout(): Int = R.layout.fragment_shelf_page

    override fun initView(rootView: View) {
        super.initView(rootView)
        root = rootView
        adapter = ShelfAdapter(mActivity, null, object : OnRecyclerViewClickListener {
            override fun click(position: Int) {
                // Looks the row up in the adapter's own list, which initData replaces on each
                // reload, so the position matches what is drawn.
                openBook(adapter.list!![position])
            }
        }, View.OnLongClickListener { false })
        adapter.setType(typeCode)
        val recyclerView = rootView.findViewById<RecyclerView>(R.id.recyclerview)
        recyclerView.layoutManager = LinearLayoutManager(mActivity)
        recyclerView.adapter = adapter
    }

    override fun initData() {
        // A null query result counts as an empty shelf; the rows are copied into a fresh mutable
        // list.
        val list: MutableList<BookBean> = ArrayList(SqlDataUtils.selectShelf(typeCode.toString()) ?: ArrayList())
        adapter.setList1(list)
        root?.findViewById<View>(R.id.no_message)?.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun openBook(book: BookBean) {
        if (!QUtils.isFastClick()) {
            return
        }
        val intent: Intent
        // Codes 1 and 4 both fall to the text reader, with request_state 1.
        when (typeCode) {
            2 -> {
                intent = Intent(mActivity, ComicReadActivity::class.java)
                intent.putExtra("comic", book as Serializable)
            }
            3 -> {
                intent = Intent(mActivity, VideoDetailsActivity::class.java)
                intent.putExtra("name", book.name)
                intent.putExtra("web_id", book.web_id)
                // A video resumes from its stored chapter_index rather than from 0 as on the
                // Discover page.
                intent.putExtra("playIndex", book.chapter_index)
            }
            else -> {
                intent = Intent(mActivity, BookReadActivity::class.java)
                intent.putExtra("book", book as Serializable)
                intent.putExtra("request_state", 1)
            }
        }
        // Started through the activity, so result 2003 goes to the activity and not to this
        // fragment's onActivityResult.
        mActivity.startActivityForResult(intent, 2003)
    }

    override fun click(v: View?, arg: Int) {}
}
