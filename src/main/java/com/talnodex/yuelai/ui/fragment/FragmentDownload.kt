/*
 * Runs the download screen as an activity with two tabs, 小说 and 漫画, shown as radio buttons over a
 * ViewPager holding FragmentDownloadBook and FragmentDownloadComic. The radio group and the pager
 * drive each other: checking a button moves the pager and passes the index to CatchUtils, and
 * swiping checks the matching button. The top-right button broadcasts "com.mine.download" with the
 * tab index and flips its label between 编辑 and 取消. A 3001 message flips the label the same way,
 * and a 3005 result is forwarded as 3001 to the "record_cartoon" handler.
 */
package com.talnodex.yuelai.ui.fragment

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import androidx.core.view.iterator
import androidx.viewpager.widget.ViewPager

import com.talnodex.yuelai.R
import com.talnodex.yuelai.ui.adapter.MyFragmentAdapter
import com.talnodex.yuelai.ui.base.BaseActivity
import com.talnodex.yuelai.ui.base.BaseFragment
import com.talnodex.yuelai.utils.CatchUtils
import com.talnodex.yuelai.utils.QUtils
import com.talnodex.yuelai.utils.StatusBarUtil
import com.talnodex.yuelai.utils.ViewUtils

class FragmentDownload : BaseActivity() {
    private val childListFragment = ArrayList<BaseFragment>()
    /**
     * Current tab and page, 0 for 小说 and 1 for 漫画; it is also sent as "type" with the edit
     * broadcast.
     */
    private var index_view: Int = 0
    /**
     * Starts false, shown as 编辑, and drives only the label text; each updateEditState call flips
     * it.
     */
    private var edit_state = false

    override fun getStateView(): View {
        return findViewById(R.id.top_view_state)
    }

    override fun click(v: View?, arg: Int) {
        when (v!!.id) {
            com.vpapps.R.id.top_back -> finish()
            com.vpapps.R.id.top_right1_text -> {
                val it = Intent("com.mine.download")
                it.putExtra("type", index_view)
                getMActivity()?.sendBroadcast(it)
                // The label flips right after the broadcast is sent, whatever its receivers do.
                updateEditState()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_menu_record)

        initView()
    }

    private fun initView() {
        findViewById<TextView>(R.id.top_back).setOnClickListener(MyClick())
        findViewById<TextView>(R.id.top_title).text = "下载管理"

        findViewById<TextView>(R.id.top_right1_text).text = "编辑"
        findViewById<TextView>(R.id.top_right1_text).visibility = View.VISIBLE
        findViewById<TextView>(R.id.top_right1_text).setOnClickListener(MyClick())

        ViewUtils.addButtonView(findViewById<RadioGroup>(R.id.rg_class_view), 0, "小说", 3)
        // Buttons and pages are added in pairs, so child N of the group matches page N;
        // onPageSelected depends on this through getChildAt(position).
        childListFragment.add(FragmentDownloadBook())

        ViewUtils.addButtonView(findViewById<RadioGroup>(R.id.rg_class_view), 1, "漫画", 3)
        childListFragment.add(FragmentDownloadComic())

        findViewById<ViewPager>(R.id.record_pager).adapter = MyFragmentAdapter(supportFragmentManager, childListFragment)
        findViewById<ViewPager>(R.id.record_pager).setOnPageChangeListener(pagerChange())

        findViewById<RadioGroup>(R.id.rg_class_view).setOnCheckedChangeListener { group, checkedId ->

            for (view in group) {
                // Each child is cast to RadioButton and its tag to Int, and that Int becomes the
                // page index. If no child matches checkedId, index_view keeps its previous value.
                val button = view as RadioButton
                if (checkedId == button.id) {
                    index_view = button.tag as Int
                    break
                }
            }

            CatchUtils.setAppParams(index_view)

            val pager = findViewById<ViewPager>(R.id.record_pager)
            // Setting the page fires onPageSelected, which checks the same button again.
            // RadioGroup.check ignores an id that is already checked, so the two listeners do not
            // loop.
            pager.currentItem = index_view
        }

        StatusBarUtil.setStatusTextColor(true, this)

        // The saved tab is shared with Discover and the shelf; their 影视/听书 (2, 3) have no page
        // here, so those start on 小说. Checking a button fires the listener registered above,
        // which also moves the pager.
        index_view = if (CatchUtils.getAppParams().moduleSite == 1) 1 else 0

        if (index_view != 2) {
            // Checking fires the listener above, so opening the screen also passes the start index
            // to CatchUtils.setAppParams. For example, a saved moduleSite of 3 is passed back as
            // 0.
            findViewById<RadioGroup>(R.id.rg_class_view).check(findViewById<RadioGroup>(R.id.rg_class_view).getChildAt(index_view)?.id ?: 0)

            val pager = findViewById<ViewPager>(R.id.record_pager)
            pager?.currentItem = index_view
        }
    }

    fun pagerChange(): ViewPager.OnPageChangeListener {

        return object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {


            }

            override fun onPageSelected(position: Int) {
                findViewById<RadioGroup>(R.id.rg_class_view).check(findViewById<RadioGroup>(R.id.rg_class_view).getChildAt(position).id)
            }

            override fun onPageScrollStateChanged(state: Int) {
            }

        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        println("下载记录返回监听************************")
        if (resultCode == 3005) {
            // The !! throws if no handler is stored under "record_cartoon".
            val handler = QUtils.getHandlers()["record_cartoon"]!! as Handler
            handler.sendEmptyMessage(3001)
        }
    }

    fun updateEditState() {
        edit_state = !edit_state
        findViewById<TextView>(R.id.top_right1_text).text = if (edit_state) "取消" else "编辑"
    }

    override fun dealMessage(msg: Message) {
        super.dealMessage(msg)
        if (msg.what == 3001) {
            // 切换编辑状态
            updateEditState()
        }
    }

    override fun addHandler(): String {

        return "record"
    }
}
