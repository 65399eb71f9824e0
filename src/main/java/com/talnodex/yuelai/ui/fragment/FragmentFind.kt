/*
 * Builds one radio button per switched-on content module, each paired with a child fragment placed
 * in find_fragment. Checking a button hides every child, shows the matching one, saves the module
 * and, for comic or video, posts an event. initView creates buttons and fragments in the same
 * order, then addFragment adds them all hidden. Only after that does a posted callback restore the
 * saved module and check its button, which runs the listener. Clicking the manage or search icon
 * opens an activity with a type string taken from the checked button's tag.
 */
package com.talnodex.yuelai.ui.fragment

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup

import androidx.core.view.iterator
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction

import com.talnodex.yuelai.bean.MessageEvent
import com.talnodex.yuelai.ui.activity.WebSearchActivity
import com.talnodex.yuelai.ui.activity.WebsiteManageActivity
import com.talnodex.yuelai.ui.base.BaseFragment
import com.talnodex.yuelai.utils.CatchUtils
import com.talnodex.yuelai.utils.QUtils
import com.talnodex.yuelai.utils.ViewUtils
import com.vpapps.R

import java.io.IOException
import java.util.ArrayList

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody

import org.greenrobot.eventbus.EventBus
import org.jsoup.Jsoup
import org.jsoup.nodes.Document

class FragmentFind : BaseFragment() {
    /**
     * Holds the checked button's tag (0 to 3), not its position: with only video and voice on,
     * choosing voice sets 3 while its fragment sits at position 1.
     */
    private var index_view = 0
    private val childListFragment = ArrayList<BaseFragment>()
    val okHttpClient = OkHttpClient()
    /**
     * One shared builder, so each request built from it replaces the url of the previous one.
     */
    val requestBuilder = Request.Builder()

    override fun getLayout(): Int {
        return com.talnodex.yuelai.R.layout.fragment_menu_find
    }

    override fun click(v: View?, arg: Int) {
        if (!QUtils.isFastClick()) {
            return
        }
        var i: Intent? = null
        when (v!!.id) {
            R.id.website_manage -> i = Intent(mActivity, WebsiteManageActivity::class.java)
            R.id.iv_search -> {
                i = Intent(mActivity, WebSearchActivity::class.java)
                val name = ""
                i.putExtra("name", name)
            }
        }
        //点击
        if (i != null) {
            // Takes the module from the currently checked button in rg_class_view (none when no
            // module is switched on).
            val c =
                rootView!!.findViewById<RadioButton?>(
                    rootView!!.findViewById<RadioGroup>(
                        com.talnodex.yuelai.R.id.rg_class_view
                    ).checkedRadioButtonId
                )
            // Tags are compared as Ints, so tag 2 gives "video", and a null button gives "".
            val type: String =
                if (c?.tag == 0) "book" else if (c?.tag == 1) "comic" else if (c?.tag == 2) "video" else if (c?.tag == 3) "voice" else ""
            i.putExtra("type", type)
            startActivity(i)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    @Throws(IOException::class)
    private fun setHttpHeader(url: String): Document {
        val request = requestBuilder.url(url).build()
        // execute() is a blocking OkHttp call, so this method must not run on the main thread,
        // where Android rejects network access.
        val response: Response = okHttpClient.newCall(request).execute()
        val body: ResponseBody? = response.body
        val str = body!!.string()
        // The body is fully read into str before being closed, so parsing happens after the
        // connection is released.
        response.body!!.close()
        return Jsoup.parse(str)
    }

    override fun initView(rootView: View) {
        super.initView(rootView)
        rootView.findViewById<ImageView>(com.talnodex.yuelai.R.id.website_manage).setOnClickListener(MyClick())
        rootView.findViewById<ImageView>(com.talnodex.yuelai.R.id.iv_search).setOnClickListener(MyClick())
        val rgClassView = rootView.findViewById<RadioGroup>(com.talnodex.yuelai.R.id.rg_class_view)
        // Button tags identify the module type: 0 book, 1 comic, 2 video, 3 voice
        if (QUtils.mModuleSwitch == null) {
            // Without switch data only book and comic are offered, with video and voice left out.
            ViewUtils.addButtonView(rgClassView, 0, "小说")
            childListFragment.add(FragmentFindBook())
            ViewUtils.addButtonView(rgClassView, 1, "漫画")
            childListFragment.add(FragmentFindComic())
        } else {
            // Each module is added only when its flag equals 1. The fixed order book, comic,
            // video, voice keeps list positions aligned with the button order.
            if (QUtils.mModuleSwitch?.book == 1) {
                ViewUtils.addButtonView(rgClassView, 0, "小说")
                childListFragment.add(FragmentFindBook())
            }
            if (QUtils.mModuleSwitch?.comic == 1) {
                ViewUtils.addButtonView(rgClassView, 1, "漫画")
                childListFragment.add(FragmentFindComic())
            }
            if (QUtils.mModuleSwitch?.vod == 1) {
                ViewUtils.addButtonView(rgClassView, 2, "影视")
                childListFragment.add(FragmentFindVideo())
            }
            if (QUtils.mModuleSwitch?.music == 1) {
                ViewUtils.addButtonView(rgClassView, 3, "听书")
                childListFragment.add(FragmentFindVoice())
            }
        }
        // With no module switched on, the iv_not_network layout is shown instead.
        if (childListFragment.isEmpty()) {
            rootView.findViewById<LinearLayout>(com.talnodex.yuelai.R.id.iv_not_network).visibility = View.VISIBLE
        } else {
            rootView.findViewById<LinearLayout>(com.talnodex.yuelai.R.id.iv_not_network).visibility = View.GONE
        }

        rgClassView
            .setOnCheckedChangeListener { group, checkedId ->
                for (v in group!!) {
                    // Every child of the group is cast to RadioButton, so the group must hold only
                    // buttons. The checked one is enlarged and tinted, and the rest are reset.
                    val rb: RadioButton = v as RadioButton
                    if (checkedId == rb.id) {
                        index_view = (rb.tag as Int)
                        rb.setTextSize(18f)
                        rb.setTextColor(mActivity!!.getColor(com.talnodex.yuelai.R.color.theme_color))
                    } else {
                        rb.setTextSize(14f)
                        rb.setTextColor(mActivity!!.getColor(com.talnodex.yuelai.R.color.black))
                    }
                }
                // Video selection posts 5001 and comic selection posts 5002 on the default
                // EventBus; book and voice post nothing.
                if (index_view == 2) {
                    EventBus.getDefault().post(MessageEvent(5001, ""))
                }
                if (index_view == 1) {
                    EventBus.getDefault().post(MessageEvent(5002, ""))
                }
                // Saves the tag so that the posted callback below can restore it as moduleSite.
                CatchUtils.setAppParams(index_view)
                // childListFragment holds only the switched-on modules, in the buttons' order.
                showFragment(childListFragment[group.indexOfChild(group.findViewById<View>(checkedId))])
            }
        // Fragments are added and hidden before the posted check fires the listener, so
        // showFragment only shows fragments already queued.
        addFragment()
        // post defers the restore until the buttons are attached; checking them triggers the
        // listener above.
        rgClassView?.post {
            index_view = CatchUtils.appParams.moduleSite
            // The saved module's button, or the first one when that module is switched off.
            val tb = (rgClassView.findViewWithTag<View>(index_view) ?: rgClassView.getChildAt(0)) as RadioButton?
            if (tb != null) {
                tb.isChecked = true
                rgClassView.check(tb.id)
            }
        }
    }

    fun addFragment() {
        val transaction = childFragmentManager.beginTransaction()
        for (i in childListFragment.indices) {
            // All children go into the same container, so only the show/hide calls decide which
            // one is visible.
            transaction.add(com.talnodex.yuelai.R.id.find_fragment, childListFragment[i])
        }
        hideFragment(transaction)
        transaction.commit()
    }

    fun showFragment(fragment2: Fragment?) {
        val transaction = childFragmentManager.beginTransaction()
        hideFragment(transaction)
        // Throws if given null; hideFragment runs first, so exactly the given child stays visible.
        transaction.show(fragment2!!)
        transaction.commit()
    }

    private fun hideFragment(transaction: FragmentTransaction) {
        for (i in childListFragment.indices) {
            if (childListFragment[i] != null) {
                transaction.hide(childListFragment[i])
            }
        }
    }

    override fun initData() {
        // Sends message 3001 to the handler stored under "city_book", if one is registered.
        if (QUtils.handlers["city_book"] != null) {
            (QUtils.handlers["city_book"] as Handler).sendEmptyMessage(3001)
        }
    }

    override fun addHandler(): String? {
        // The key this fragment reports to BaseFragment through addHandler.
        return "city"
    }
}
