/*
 * Hosts three history lists in a ViewPager, with a RadioGroup of tabs kept in step both ways. A
 * page swipe checks the matching button, and a checked button moves the pager and records its
 * number in index_view. The clear button deletes nothing itself: it broadcasts the current
 * index_view for the matching list to act on. The fragments are added in the same order as the
 * buttons, so page n and button tag n name the same list.
 */
package com.talnodex.yuelai.ui.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.RadioGroup
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.talnodex.yuelai.R
import com.talnodex.yuelai.ui.adapter.MyFragmentAdapter
import com.talnodex.yuelai.ui.base.BaseActivity
import com.talnodex.yuelai.ui.base.BaseFragment
import com.talnodex.yuelai.ui.fragment.FragmentRecordBook
import com.talnodex.yuelai.ui.fragment.FragmentRecordCartoon
import com.talnodex.yuelai.ui.fragment.FragmentRecordVideo
import com.talnodex.yuelai.utils.StatusBarUtil
import com.talnodex.yuelai.utils.ViewUtils

/**
 * 阅读历史：选项卡 小说/漫画/影视 对应 FragmentRecordBook/Cartoon/Video（布局与下载管理相同）。
 * "清空" 发广播 "com.mine.history"，type 为当前选项卡(0 小说, 1 漫画, 2 影视)，由该页确认后清空自己的记录。
 */
class ReadHistoryActivity : BaseActivity() {
    private val childListFragment = ArrayList<BaseFragment>()
    /**
     * Index of the checked tab, 0 to 2. The clear broadcast sends it, so it has to follow every
     * tab change.
     */
    private var index_view: Int = 0

    override fun getStateView(): View {
        return findViewById(R.id.top_view_state)
    }

    override fun click(v: View?, arg: Int) {
        when (v!!.id) {
            R.id.top_back -> finish()
            R.id.top_right1_text -> {
                val it = Intent("com.mine.history")
                it.putExtra("type", index_view)
                sendBroadcast(it)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_menu_record)

        findViewById<TextView>(R.id.top_back).setOnClickListener(MyClick())
        findViewById<TextView>(R.id.top_title).text = "阅读历史"
        findViewById<TextView>(R.id.top_right1_text).text = "清空"
        findViewById<TextView>(R.id.top_right1_text).visibility = View.VISIBLE
        findViewById<TextView>(R.id.top_right1_text).setOnClickListener(MyClick())

        val group = findViewById<RadioGroup>(R.id.rg_class_view)
        ViewUtils.addButtonView(group, 0, "小说", 3)
        childListFragment.add(FragmentRecordBook())
        ViewUtils.addButtonView(group, 1, "漫画", 3)
        childListFragment.add(FragmentRecordCartoon())
        ViewUtils.addButtonView(group, 2, "影视", 3)
        childListFragment.add(FragmentRecordVideo())

        val pager = findViewById<ViewPager>(R.id.record_pager)
        pager.adapter = MyFragmentAdapter(supportFragmentManager, childListFragment)
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                // Checking a button here also runs the checked-change listener below, which sets
                // the pager to this same position.
                group.check(group.getChildAt(position).id)
            }
        })
        // 按钮的 tag 与页序号相同
        group.setOnCheckedChangeListener { _, checkedId ->
            index_view = findViewById<View>(checkedId).tag as Int
            pager.currentItem = index_view
        }
        // Checking the first button runs the listener, so index_view and the pager both start at 0
        // before any tap.
        group.check(group.getChildAt(0).id)

        StatusBarUtil.setStatusTextColor(true, this)
    }
}
