/*
 * Builds the bookshelf screen: a row of radio tabs and a ViewPager of child shelf fragments, one
 * pair for each module switched on in QUtils.mModuleSwitch or its default bean. Checking a tab
 * restyles the row, records its module tag in indexView and CatchUtils, and moves the pager.
 * Swiping the pager checks the tab at the same position, so the two stay in step. initView
 * re-checks the saved tab last. The top-bar buttons open search, invite or shelf management for
 * the current module, and a management result is passed on to the book or comic child's handler.
 */
package com.talnodex.yuelai.ui.fragment

import android.content.Intent
import android.graphics.PixelFormat
import android.os.Bundle
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.core.view.children
import androidx.core.view.iterator
import androidx.viewpager.widget.ViewPager
import com.talnodex.yuelai.bean.ModuleSwitchBean
import com.talnodex.yuelai.ui.activity.InviteFriendsActivity
import com.talnodex.yuelai.ui.activity.ShelfMangerActivity
import com.talnodex.yuelai.ui.activity.WebSearchActivity
import com.talnodex.yuelai.ui.adapter.ShelfFragmentAdapter
import com.talnodex.yuelai.ui.base.BaseFragment
import com.talnodex.yuelai.ui.view.DrawableCenterTextView
import com.talnodex.yuelai.utils.CatchUtils
import com.talnodex.yuelai.utils.FontUtils
import com.talnodex.yuelai.utils.Logger
import com.talnodex.yuelai.utils.QUtils
import com.talnodex.yuelai.utils.ViewUtils
import com.talnodex.yuelai.R

/**
 * 描述：书架Fragment
 */

class FragmentShelf :BaseFragment(){
    /**
     * Pages in the order their modules are enabled in initView. Page i must pair with tab child i,
     * because the pager and the RadioGroup look each other up by position.
     */
    private val childListFragment =  ArrayList<BaseFragment>()

    /**
     * Tag of the checked tab button: 0 book, 1 comic, 2 video, 3 voice. The same value is saved as
     * the tab; the ViewPager page is the button's position among the switched-on modules.
     */
    private var indexView =0
    override fun getLayout(): Int {
            return  R.layout.fragment_menu_shelf
    }
    /**
     * Returns the name "shelf". dealMessage matches no what codes, so any message handled here has
     * no effect.
     */
    override fun addHandler(): String {
        return  "shelf"
    }

    override fun click(v: View?, arg: Int) {
        // A click goes on only when QUtils.isFastClick() returns true.
        if (!QUtils.isFastClick()){
            return
        }
        // Maps the checked tab's tag to the type extra. A tag outside 0 to 3 leaves it empty.
        var type=""
        if (indexView==0){
            type="book"
        }else if (indexView==1){
            type="comic"
        }else if (indexView==2){
            type="video"
        }else if (indexView==3){
            type="voice"
        }
        // These ids come from the com.vpapps resource class
        when(v!!.id){
            com.vpapps.R.id.iv_search -> {
                val intent =  Intent(mActivity,WebSearchActivity::class.java)
                intent.putExtra("name","")
                intent.putExtra("type",type)
                mActivity!!.startActivity(intent)
            }
            com.vpapps.R.id.iv_invite_view ->{
                 mActivity!!.startActivity(Intent(mActivity,InviteFriendsActivity::class.java))
            }
            com.vpapps.R.id.iv_shelf_manager -> {
                val intent =  Intent(mActivity,ShelfMangerActivity::class.java)
                intent.putExtra("type",type)
                // Request code 3002 is the one onActivityResult checks before refreshing a tab.
                startActivityForResult(intent,3002)
            }
        }
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Applies to the host activity's whole window. It is skipped when the fragment is not
        // attached.
        activity?.window?.setFormat(PixelFormat.TRANSLUCENT)
    }

    override fun initView(rootView: View) {
        super.initView(rootView)
        rootView.findViewById<ImageView>(R.id.iv_search).setOnClickListener(MyClick())
        rootView.findViewById<DrawableCenterTextView>(R.id.iv_invite_view).setOnClickListener(MyClick())
        rootView.findViewById<ImageView>(R.id.iv_shelf_manager).setOnClickListener(MyClick())
        // If both the switch and the default bean are null, no tabs or pages are added, and the
        // final check below finds no child.
        val moduleSwitch: ModuleSwitchBean? = QUtils.mModuleSwitch ?: ModuleSwitchBean().defaultBean
        if (moduleSwitch!=null){
            if (moduleSwitch.book==1){
                ViewUtils.addButtonView(rootView.findViewById(R.id.rg_class_view),0,"小说")
                childListFragment.add(FragmentShelfBook())
            }

            if (moduleSwitch.comic==1){
                ViewUtils.addButtonView(rootView.findViewById(R.id.rg_class_view),1,"漫画")
                childListFragment.add(FragmentShelfCartoon())
            }

            if (moduleSwitch.vod==1){
                ViewUtils.addButtonView(rootView.findViewById(R.id.rg_class_view),2,"影视")
                childListFragment.add(FragmentShelfVideo())
            }

            if (moduleSwitch.music==1){
                ViewUtils.addButtonView(rootView.findViewById(R.id.rg_class_view),3,"听书")
                childListFragment.add(FragmentShelfVoice())
            }
        }

        // Example: only comic and video are on, so the tags are 1 and 2. Checking video sets
        // indexView to 2, saves 2, and moves the pager to item 1, which is that button's index in
        // the group.
        rootView.findViewById<RadioGroup>(R.id.rg_class_view).setOnCheckedChangeListener { group, checkedId ->
            for (view in group!!){
                val radio=view as RadioButton
                if (checkedId==radio.id){
                    indexView=radio.tag as Int
                    radio.textSize=18f
                    radio.setTextColor(mActivity!!.getColor(R.color.theme_color))
                }else{
                    radio.textSize=14f
                    radio.setTextColor(mActivity!!.getColor(R.color.black))
                }
            }
            CatchUtils.setAppParams(indexView)
            // Moving the pager fires onPageSelected, which checks this same id again. Checking the
            // id that is already checked does nothing in RadioGroup, so the calls stop there.
            rootView.findViewById<ViewPager>(R.id.vp_pager).currentItem=group.indexOfChild(group.findViewById(checkedId))
        }
        // The adapter is set before the initial check below. ViewPager drops a currentItem set
        // while it has no adapter, so the opposite order would leave the pager on page 0.
        rootView.findViewById<ViewPager>(R.id.vp_pager).adapter= ShelfFragmentAdapter(childFragmentManager,childListFragment)
        rootView.findViewById<ViewPager>(R.id.vp_pager).setOnPageChangeListener(pagerChange())
        val site=CatchUtils.getAppParams().moduleSite
        // The saved tab is a module tag: re-check its button, or the first one if that module is off.
        val group=rootView.findViewById<RadioGroup>(R.id.rg_class_view)
        // tag is compared with equals, so a boxed Int tag matches the saved Int. Example: a saved
        // 3 while music is off matches nothing, so the first button is checked.
        val saved=group.children.firstOrNull { it.tag==site } ?: group.getChildAt(0)
        if (saved!=null){
            group.check(saved.id)
        }
    }

    override fun dealMessage(msg: Message) {
        when(msg.what){

        }
    }
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The managed tab is refreshed after shelf management. Nothing is sent unless its handler
        // ("shelf_book" or "shelf_cartoon") is registered.
        if (requestCode==3002 && indexView==0){
            if (QUtils.handlers["shelf_book"] !=null){
                QUtils.handlers["shelf_book"]!!.sendEmptyMessage(1000)
            }
        }else if (requestCode==3002 && indexView==1){
            QUtils.handlers["shelf_cartoon"]?.sendEmptyMessage(3003)
        }
        // Logged for every result, whatever the request code.
        Logger.i("fragment_","shelf  书架返回....")
    }
    /**
     * Each button's id and tag are both the module index, so a tab's id equals its tag. The
     * inflation and addView run in a posted block, after the current message on the view's thread.
     */
    fun addButtonView(index:Int,name:String){
        rootView!!.findViewById<RadioGroup>(R.id.rg_class_view).post {
            val button:RadioButton=LayoutInflater.from(mActivity).inflate(R.layout.common_menu_rb_button,null) as RadioButton
            button.id=index
            button.text=name
            button.tag=index
            FontUtils.setTextBold(button)
            button.setOnClickListener(MyClick(index))
            rootView!!.findViewById<RadioGroup>(R.id.rg_class_view).addView(button)
        }
    }

    fun pagerChange():ViewPager.OnPageChangeListener{
        return object :ViewPager.OnPageChangeListener{
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }
            override fun onPageSelected(position: Int) {
                // getChildAt(position) relies on the tab order matching childListFragment. If
                // there are more pages than tabs, it returns null and .id throws.
                rootView!!.findViewById<RadioGroup>(R.id.rg_class_view)
                    .check(rootView!!.findViewById<RadioGroup>(R.id.rg_class_view).getChildAt(position).id)
            }
            override fun onPageScrollStateChanged(state: Int) {
            }
        }
    }
}
