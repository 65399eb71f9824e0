/*
 * Shows the chapter list of a book or comic, first from the local cache tables and then from the
 * source site, and opens the matching reader when a row is tapped. onCreate reads the "type" and
 * "data" extras, and initView wires up the list, the sort toggle and a vertical seek bar before
 * calling getChapterData. That method fills mChapterList from SqlDataUtils, then either parses the
 * chapter page with jsoup on a worker thread or runs the rule's script in a WebView, caching and
 * appending chapters beyond the cached count. setChapterData then hands the list to ChapterAdapter
 * and sizes the seek bar. The sort label text ("顺序"/"倒序") is the shared sort state that both the
 * sort click and the item click read.
 */
package com.talnodex.yuelai.ui.activity

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.talnodex.yuelai.R
import com.talnodex.yuelai.bean.BookBean
import com.talnodex.yuelai.bean.Chapter
import com.talnodex.yuelai.bean.ChapterCacheBean
import com.talnodex.yuelai.bean.WebsiteRuleBean
import com.talnodex.yuelai.comic.ui.ComicReadActivity
import com.talnodex.yuelai.inf.OnRecyclerViewIndexClick
import com.talnodex.yuelai.other.LinearLayoutDecoration
import com.talnodex.yuelai.read.ui.BookReadActivity
import com.talnodex.yuelai.ui.adapter.ChapterAdapter
import com.talnodex.yuelai.ui.base.BaseActivity
import com.talnodex.yuelai.ui.view.CustomDialog
import com.talnodex.yuelai.ui.view.VerticalSeekBar
import com.talnodex.yuelai.utils.CatchUtils
import com.talnodex.yuelai.utils.Logger
import com.talnodex.yuelai.utils.QUtils
import com.talnodex.yuelai.utils.SqlDataUtils
import com.talnodex.yuelai.utils.ToastUtils
import com.talnodex.yuelai.utils.WebDataUtils
import com.talnodex.yuelai.utils.WebDataUtilsNew

import org.json.JSONArray
import org.jsoup.nodes.Document
import org.jsoup.select.Elements

import java.io.Serializable
import java.util.ArrayList
import java.util.regex.Matcher
import java.util.regex.Pattern

/**
 * 章节目录页面
 */
class ChapterDirActivity : BaseActivity() {
    /**
     * The one dialog this screen shows; showDialog dismisses any earlier instance before replacing
     * it, and hideDialog only dismisses it.
     */
    private var customDialog: CustomDialog? = null
    /**
     * Turns a tapped row into an index into mChapterList, stores the chosen chapter on mData and
     * starts the reader for the current mType.
     */
    private val itemClick: OnRecyclerViewIndexClick =
        object : OnRecyclerViewIndexClick {
            override fun click(index: Int, position: Int) {
                var index = index
                Logger.i("chapter_dir", mChapterList[index].toString())
                //当前标题状态
                if (findViewById<TextView>(R.id.chapter_tv_sort).text != "顺序") {
                    // The adapter shows the list reversed when the label is not "顺序", so the
                    // displayed row is mirrored: with 100 chapters, tapped row 0 becomes index 99.
                    index = mChapterList.size - index - 1
                }
                // mData is changed in place, setting the chapter index and an absolute chapter
                // url, before it is serialised into the intent.
                if (mType == "book") {
                    intent = Intent(mActivity, BookReadActivity::class.java)
                    mData!!.chapter_index = index
                    // Any url containing "http" anywhere is kept as is; otherwise web_url is
                    // prefixed, e.g. "/c/12.html" becomes web_url + "/c/12.html".
                    if (mChapterList[index].chapter_url.contains("http")) {
                        mData!!.chapter_url = mChapterList[index].chapter_url
                    } else {
                        mData!!.chapter_url = mData!!.web_url + mChapterList[index].chapter_url
                    }

                    // Book readers receive the bean under the key "book" and comic readers under
                    // "comic".
                    intent.putExtra("book", mData as Serializable?)
                } else if (mType == "comic") {
                    intent = Intent(mActivity, ComicReadActivity::class.java)
                    mData!!.chapter_index = index
                    if (mChapterList[index].chapter_url.contains("http")) {
                        mData!!.chapter_url = mChapterList[index].chapter_url
                    } else {
                        mData!!.chapter_url = mData!!.web_url + mChapterList[index].chapter_url
                    }
                    intent.putExtra("comic", mData!! as Serializable?)

                    Log.e("TAG", "click: "+mData )
                }
                startActivity(intent)
            }
        }

    private var adapter: ChapterAdapter? = null
    /**
     * Last visible list position measured in setChapterData; used as the offset between seek bar
     * progress and list position.
     */
    private var mItemNum = 0
    /**
     * True while the user drags the list, so seek bar changes caused by onScrolled do not scroll
     * the list again.
     */
    private var mListSlide = false

    override fun getStateView(): View? {
        return findViewById(R.id.top_view_state)
    }

    var update_index = 0

    /**
     * "book" or "comic" from the launching intent; it selects the rule kind, the cache type number
     * (1 or 2) and the reader activity.
     */
    var mType = ""

    var mData: BookBean? = null
    /**
     * Filled from the cache and then appended to by the network loaders, in chapter index order;
     * the adapter receives it through setChapterData.
     */
    var mChapterList: MutableList<Chapter> = ArrayList()

    /**
     * Loading spinner animation on iv_load, cleared once a network load finishes.
     */
    var hyperspaceJumpAnimation: Animation? = null

    /**
     * Keeps the seek bar in step with manual scrolling using progress = size - topPosition -
     * mItemNum.
     */
    var recyclerScroll: RecyclerView.OnScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(rView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(rView, dx, dy)
            //RecyclerView 可见顶部item
            val layoutManager = rView.layoutManager as LinearLayoutManager
            // getChildAt(0) is the first attached row and is null while the list is empty, so
            // progress is then left alone.
            val topView = rView.getChildAt(0)
            if (topView != null) {
                val topPosition = layoutManager.getPosition(topView)
                findViewById<VerticalSeekBar>(R.id.verSeek)
                    .progress = mChapterList.size - topPosition - mItemNum
            }
        }

        // Only the idle and dragging states change mListSlide; settling leaves it as it was.
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
            when (newState) {
                RecyclerView.SCROLL_STATE_IDLE -> {
                    Logger.i("recyclerScroll", "滑动结束.........")
                    mListSlide = false
                }
                RecyclerView.SCROLL_STATE_DRAGGING -> {
                    Logger.i("recyclerScroll", "滑动开始.........")
                    mListSlide = true
                }
                RecyclerView.SCROLL_STATE_SETTLING -> {
                }
            }
        }
    }

    /**
     * Handles the back button and the sort toggle; the sort label text itself is the state that
     * both this method and itemClick read.
     */
    override fun click(
        v: View?,
        arg: Int,
    ) {
        when (v!!.id) {
            com.vpapps.R.id.top_back -> finish()
            com.vpapps.R.id.chapter_layout_sort -> {
                //默认顺序
                if (findViewById<TextView>(R.id.chapter_tv_sort).text.toString() == "顺序") {
                    findViewById<TextView>(R.id.chapter_tv_sort).text = "倒序"
                    adapter!!.setSort(false)
                    //倒序
                } else {
                    findViewById<TextView>(R.id.chapter_tv_sort).text = "顺序"
                    adapter!!.setSort(true)
                }
            }
        }
    }

    /**
     * The "type" and "data" extras must be present; a missing type fails at the !!, and data must
     * be a BookBean.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chapter_dir)
        mType = intent.getStringExtra("type")!!
        mData = intent.getSerializableExtra("data") as BookBean
        initView()
    }

    /**
     * Creates the adapter with no list, configures the RecyclerView, starts the spinner, starts
     * loading chapters and finally attaches the seek bar listener.
     */
    private fun initView() {
        findViewById<TextView>(R.id.top_title).text = mData!!.name
        findViewById<TextView>(R.id.top_back).setOnClickListener(MyClick())
        findViewById<LinearLayout>(R.id.chapter_layout_sort).setOnClickListener(MyClick())
        adapter = ChapterAdapter(this, null, itemClick)

        val layoutManager = LinearLayoutManager(this)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        //分割线
        findViewById<RecyclerView>(R.id.chapter_rv).addItemDecoration(
            LinearLayoutDecoration(QUtils.dip2px(mActivity, 10f), true),
        )
        findViewById<RecyclerView>(R.id.chapter_rv).layoutManager = layoutManager
        findViewById<RecyclerView>(R.id.chapter_rv).adapter = adapter
        findViewById<RecyclerView>(R.id.chapter_rv).addOnScrollListener(recyclerScroll)
        hyperspaceJumpAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.loading_animation)
        findViewById<ImageView>(R.id.iv_load).startAnimation(hyperspaceJumpAnimation)

        // Any list and seek bar updates from setChapterData are posted to the view, so they run
        // after this method returns.
        getChapterData()
        findViewById<VerticalSeekBar>(R.id.verSeek).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(
                seekBar: SeekBar,
                progress: Int,
                fromUser: Boolean
            ) {
                // Inverse of the onScrolled formula: with 200 chapters and mItemNum 10, progress
                // 190 maps to position 0 and progress 140 to position 50.
                val seekTo =  mChapterList.size - progress - mItemNum
                Logger.i("chapterDir", "当前滑动位置"+seekTo)
                // Skipped while the user drags the list, because then the progress change comes
                // from onScrolled and the list is already in place.
                if (!mListSlide) {
                    (findViewById<RecyclerView>(R.id.chapter_rv).layoutManager as LinearLayoutManager).scrollToPositionWithOffset(
                        seekTo,
                        0
                    )

                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })

    }

    /**
     * 去掉url中的协议和域名部分
     */
    fun removeDomainName(url: String): String {
        val mPattern = Pattern.compile("https?://[^/]+")
        val mMatcher: Matcher = mPattern.matcher(url)
        return mMatcher.replaceFirst("")
    }


    /**
     * Loads chapters: the cached list is shown first, then the site rule's chapter_get_types picks
     * the jsoup path or the WebView script path, and only chapters past the cached count are
     * stored and appended.
     */
    fun getChapterData() {
        var rule: WebsiteRuleBean? = null
        if (mType == "book") {
            rule = CatchUtils.getOneRule(mData!!.web_id, "book")
        } else if (mType == "comic") {
            rule = CatchUtils.getOneRule(mData!!.web_id, "comic")
        }
        //小说1 漫画2
        val i = if (mType == "book") 1 else if (mType == "comic") 2 else 0

        //首先查询靠数据库的章节列表
        var data = SqlDataUtils.selectCacheByName2(mData!!.name, i, mData!!.web_id)
        // The cache row id is copied into mData; 0 means no cached book row yet, and a negative id
        // later means chapters are kept in memory only.
        mData!!.id = data.id

        //如果数据库有这个的话记得去查询下
        if (data.id.toInt() != 0) {
            // Cached chapters replace the in-memory list, so their count becomes the index from
            // which network chapters count as new.
            mChapterList = SqlDataUtils.selectChapterCacheList(data.id.toInt())
        }

        //有缓存的话先新增一波
        if (mChapterList.size > 0) {
            // Shows cached chapters right away instead of waiting for the network.
            setChapterData()
        }
        // Only "xpath" and "javascript" rules fetch from the network; for any other type only the
        // cached list is shown.
        if (rule!!.chapter_get_types == "xpath" || rule != null && rule!!.chapter_get_types == "javascript") {
            if (rule!!.chapter_get_types == "xpath") {
                //请求目录页
                Thread {
                    try {
                        // The page is fetched with the rule's header on a background thread,
                        // because this is a blocking network call.
                        val doc: Document =
                            WebDataUtils.setHttpHeader(
                                mData!!.chapter_list_url,
                                rule!!.header!!,
                                rule!!.chapter_list_rule,
                            )
                        //判断第一顺位的获取规则是否为空
                        var elements = doc.select(rule!!.chapter_list_rule)
                        // Reversed copy of the matched entries, filled from the last index down to
                        // chapter_list_xid: with 10 entries and xid 2 it holds indexes 9..2, which
                        // is 8 entries.
                        var elements_new: Elements = Elements()
                        // Leading entries the loop below skips: only the lists in page order still
                        // hold the chapter_list_xid ones, the reversed copies have left them out.
                        var skip = 0
                        // The standby selector is tried only when the primary chapter_list_rule
                        // matches nothing.
                        if (elements.isEmpty()) {
                            //为空就用副规则
                            val bieList = doc.select(rule!!.chapter_list_rule_standby)
                            // 逆向遍历列表，从后往前截取元素
                            for (i2 in bieList.size - 1 downTo rule!!.chapter_list_xid) {
                                elements_new.add(bieList[i2])
                            }
                            // The reversed copy is kept only when the order flag is exactly
                            // "false"; any other value switches back to page order.
                            if (rule!!.backup_chapter_order != "false") {
                                elements_new = bieList
                                skip = rule!!.chapter_list_xid
                            }
                        } else {
                            for (i2 in elements.size - 1 downTo rule!!.chapter_list_xid) {
                                elements_new.add(elements[i2])
                            }
                            if (rule!!.chapter_get_order != "false") {
                                elements_new = elements
                                skip = rule!!.chapter_list_xid
                            }
                        }

                        //倒叙添加
                        for (i1 in skip until elements_new.size) {
                            // i1 doubles as the chapter index: with 120 cached chapters, a page of
                            // 125 entries and skip 0, only i1 values 120 to 124 are treated as
                            // new.
                            Logger.i("chapter_list", elements_new[i1].toString())
                            // The chapter name is the text of the chapter_url_rule match inside
                            // the entry.
                            val chapter = Chapter()
                            //如果是漫画的额话修改章节url规则
                            chapter.name =
                                elements_new[i1].select(rule!!.chapter_url_rule).text()

                            // Comic chapter urls come from WebDataUtils.getComicImg, while book
                            // chapter urls are the href of the chapter_url_rule match.
                            if (mType == "comic") {
                                val alt =
                                    WebDataUtils.getComicImg(
                                        elements_new[i1],
                                        rule!!.chapter_url_rule,
                                    )
                                chapter.chapter_url = alt
                            } else {
                                val href =
                                    elements_new[i1].select(rule!!.chapter_url_rule).attr("href")
                                chapter.chapter_url = href
                            }
                            Logger.i(
                                "chapterDirActivity",
                                "当前章节下标" + i1 + "   缓存章节数量" + mChapterList.size,
                            )
                            //决定是否添加缓存到数据库
                            if (i1 >= mChapterList.size) {
                                //id小于0时不写入数据库
                                if (mData!!.id.toInt() >= 0) {
                                    Log.e("TAG", "getChapterData: "+mData)
                                    //创建一个空的缓存章节数据
                                    var bean11 = ChapterCacheBean()
                                    //走网络的话把他添加到缓存表中
                                    Log.e("TAG", "getChapterData: "+mData)
                                    val type = if (mType == "book") 1 else 2
                                    // The book row is looked up again for each new chapter, and is
                                    // created by addCacheBook when none exists, so b_id always
                                    // points at a real book row.
                                    var data = SqlDataUtils.selectCacheByName2(mData!!.name,type,mData!!.web_id)
                                    //如果等于0说明需要先创建一条未缓存书籍数据
                                    if (data.id == 0L) {
                                        bean11!!.b_id =
                                            SqlDataUtils.addCacheBook(mData!!).toInt()
                                    } else {
                                        bean11!!.b_id = data.id.toInt()
                                    }
                                    // The stored cache url gets rule.url prefixed when relative,
                                    // while the in-memory chapter keeps the raw url, which
                                    // itemClick prefixes with web_url.
                                    if (chapter.chapter_url.contains("http")) {
                                        bean11!!.url = chapter.chapter_url
                                    } else {
                                        bean11!!.url = rule!!.url + chapter.chapter_url
                                    }
                                    bean11!!.c_name = chapter.name
                                    bean11!!.c_index = i1
                                    val addCacheList =
                                        SqlDataUtils.addCacheList(bean11)
                                    // The chapter is added in memory only when the insert returns
                                    // a positive result, keeping the list aligned with the cache
                                    // table.
                                    if (addCacheList > 0) {
                                        mChapterList.add(chapter)
                                    }
                                } else {
                                    // With a negative id nothing is written, and the chapter goes
                                    // into the in-memory list only.
                                    mChapterList.add(chapter)
                                }
                            }
                        }
                        // The spinner is cleared and the list refreshed on the main thread once,
                        // after all entries are processed.
                        runOnUiThread {
                            findViewById<ImageView>(R.id.iv_load).clearAnimation()
                            setChapterData()
                            findViewById<ImageView>(R.id.iv_load).visibility = View.GONE
                        }
                    } catch (e: Exception) {
                        // Any failure during fetch or parsing only shows a toast, and whatever
                        // list was already shown stays.
                        runOnUiThread {
                            ToastUtils.showMessage(
                                mActivity,
                                "获取阅读章节列表异常...",
                            )
                        }
                    }
                }
                    .start()
            } else {
                // For script rules the page is loaded in a WebView and the rule's
                // chapter_list_javascript runs once loading finishes; its result s is a JSON
                // string, and "null" when the script yields nothing.
                WebDataUtilsNew.getHttpDomByWebView(this, mData!!.chapter_list_url, object : WebViewClient() {
                    override fun onPageFinished(view: WebView, url: String) {
                        super.onPageFinished(view, url)
                        view.evaluateJavascript("javascript:" + rule!!.chapter_list_javascript) { s ->
//将得到的json数据 安装到对象 生成书籍列表
                            if (s != "null") {
                                try {
                                    val jsonArray = JSONArray(s)
                                    // Entries start at chapter_list_xid; each object needs string
                                    // "url" and "name" fields, otherwise getString throws and the
                                    // toast is shown.
                                    for (i in rule!!.chapter_list_xid until jsonArray.length()) {
                                        val jsonObject = jsonArray.getJSONObject(i)
                                        val url = jsonObject.getString("url")
                                        val name = jsonObject.getString("name")
                                        var chapter = Chapter()
                                        chapter.name = name
                                        chapter.chapter_url = url
                                        //决定是否添加缓存到数据库
                                        if (i >= mChapterList.size) {
                                            //id小于0时不写入数据库
                                            if (mData!!.id.toInt() >= 0) {
                                                Log.e("TAG", "getChapterData: "+mData)
                                                //创建一个空的缓存章节数据
                                                var bean = ChapterCacheBean()
                                                //走网络的话把他添加到缓存表中
                                                Log.e("TAG", "getChapterData: "+mData)
                                                val type = if (mType == "book") 1 else 2
                                                var data = SqlDataUtils.selectCacheByName2(mData!!.name,type,mData!!.web_id)
                                                //如果等于0说明需要先创建一条未缓存书籍数据
                                                if (data.id == 0L) {
                                                    bean!!.b_id =
                                                        SqlDataUtils.addCacheBook(mData!!).toInt()
                                                } else {
                                                    bean!!.b_id = data.id.toInt()
                                                }
                                                if (chapter.chapter_url.contains("http")) {
                                                    bean!!.url = chapter.chapter_url
                                                } else {
                                                    bean!!.url = rule!!.url + chapter.chapter_url
                                                }
                                                bean!!.c_name = chapter.name
                                                bean!!.c_index = i
                                                val addCacheList =
                                                    SqlDataUtils.addCacheList(bean)
                                                if (addCacheList > 0) {
                                                    mChapterList.add(chapter)
                                                }
                                            } else {
                                                mChapterList.add(chapter)
                                            }
                                        }

                                        // This refresh is posted once per array entry, inside the
                                        // loop, not once after it.
                                        runOnUiThread {
                                            findViewById<ImageView>(R.id.iv_load).clearAnimation()
                                            setChapterData()
                                            findViewById<ImageView>(R.id.iv_load).visibility =
                                                View.GONE
                                        }
                                    }
                                } catch (e: java.lang.Exception) {
                                    runOnUiThread {
                                        ToastUtils.showMessage(
                                            mActivity,
                                            "获取阅读章节列表异常...",
                                        )
                                    }
                                }
                            }
                        }
                    }
                })
            }
        }
    }


    /**
     * Pushes mChapterList into the adapter and sets up the seek bar; both steps are posted to the
     * RecyclerView so they run after the pending layout.
     */
    fun setChapterData() {
        findViewById<RecyclerView>(R.id.chapter_rv).post {
            // An empty list leaves the adapter, the chapter count text and the dialog untouched.
            if (mChapterList.size > 0) {
                adapter!!.setList(mChapterList)
                findViewById<TextView>(R.id.chapter_tv_sum).text =
                    getString(R.string.chapter_dir, mChapterList.size)
                hideDialog()
            }
        }
        // The delay gives the list time to lay out, so the last visible position reflects rows
        // actually on screen.
        findViewById<RecyclerView>(R.id.chapter_rv).postDelayed({
            //最后一个显示id
            val linearLayoutManager = findViewById<RecyclerView>(R.id.chapter_rv).layoutManager as LinearLayoutManager
            Logger.i(
                "chapter_rv.post",
                linearLayoutManager.findFirstVisibleItemPosition().toString() + "最后一个显示数量： " + linearLayoutManager.findLastVisibleItemPosition(),
            )
            // Example: 200 chapters with rows 0 to 12 visible give mItemNum 12, so the max and the
            // progress are both 188, with the bar at the end that matches the list top.
            mItemNum = linearLayoutManager.findLastVisibleItemPosition()
            findViewById<VerticalSeekBar>(R.id.verSeek)
                .max = mChapterList.size - mItemNum
            findViewById<VerticalSeekBar>(R.id.verSeek)
                .progress = mChapterList.size - mItemNum
            findViewById<VerticalSeekBar>(R.id.verSeek)
                .visibility = View.VISIBLE
        }, 500)
    }


    /**
     * An empty text uses CustomDialog's no-text constructor; any open dialog is dismissed first,
     * so only one is shown.
     */
    fun showDialog(text: String = "") {
        customDialog?.dismiss()
        if (text == "") {
            customDialog = CustomDialog(mActivity)
        } else {
            customDialog = CustomDialog(mActivity, text)
        }
        customDialog!!.show()
    }

    fun hideDialog() {
        customDialog?.dismiss()
    }

    /**
     * After a child screen returns RESULT_OK, chapters are reloaded from the cache and the site.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK){
            getChapterData()
        }
    }


}
