/*
 * Shows the chapter catalog of one book or comic, first from the local cache and then from the
 * site itself. initData reads the cached chapters on a background thread and shows them, then
 * calls getNetData. getNetData loads the chapter list page using the site's rule, either by
 * selecting page elements (xpath) or by running a script in a WebView (javascript). Each chapter
 * not yet held is stored in the cache and appended to mChapterList, and the adapter, count label
 * and seek bar are refreshed through a delayed post to the RecyclerView. The vertical seek bar and
 * the list drive each other, with mListSlide deciding when the bar may scroll the list, and
 * tapping a chapter hands it back to the calling activity as the result.
 */
package com.talnodex.yuelai.ui.fragment

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.util.ArrayMap
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.talnodex.yuelai.R
import com.talnodex.yuelai.bean.BookBean
import com.talnodex.yuelai.bean.Chapter
import com.talnodex.yuelai.bean.ChapterCacheBean
import com.talnodex.yuelai.bean.WebsiteRuleBean
import com.talnodex.yuelai.read.adapter.ReadChapterAdapter
import com.talnodex.yuelai.ui.base.BaseFragment
import com.talnodex.yuelai.ui.view.DrawableCenterTextView
import com.talnodex.yuelai.ui.view.VerticalSeekBar
import com.talnodex.yuelai.utils.CatchUtils
import com.talnodex.yuelai.utils.Logger
import com.talnodex.yuelai.utils.QUtils
import com.talnodex.yuelai.utils.SqlDataUtils
import com.talnodex.yuelai.utils.ToastUtils
import com.talnodex.yuelai.utils.WebDataUtils
import com.talnodex.yuelai.utils.WebDataUtilsNew
import java.io.Serializable
import org.json.JSONArray
import org.jsoup.select.Elements

/**
 * type selects the cache type code in initData and getNetData ("book" gives 1, "comic" gives 2,
 * anything else 0) and is also passed to CatchUtils.getOneRule to pick the site rule.
 */
class FragmentChapterCatalog(val book: BookBean, var type:String): BaseFragment(){
    private lateinit var mChapterAdapter: ReadChapterAdapter
    /**
     * Written only by setVerSeek; both seek bar mappings subtract it from the list size, so the
     * bar's range covers only the positions the top item can reach.
     */
    private var mItemNum=0//最后一个可见项的位置
    private var bac: Context? = null
    /**
     * Set true on DRAGGING and false only on IDLE by recyclerScroll, so it stays true through any
     * fling that follows a drag.
     */
    private var mListSlide=false// list是否在滑动。默认没有滑动
    /**
     * Replaced wholesale by the cache query in initData, then only appended to by getNetData; a
     * chapter's index in this list is the chapter_index returned on click.
     */
    private var mChapterList = mutableListOf<Chapter>()
    /**
     * True after the top label is chosen (arg 1) and false after the bottom one (arg 2); click
     * uses it to map a displayed position back to an index in mChapterList.
     */
    private var showState=true
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment;
     * getNetData posts the WebView work through it.
     */
    var myHandler= Handler()
    /**
     * Wires the buttons, list, adapter and seek bar; the adapter starts with no data until
     * initData or getNetData calls setData.
     */
    override fun initView(rootView: View) {
        rootView.findViewById<DrawableCenterTextView>(R.id.tv_refresh).setOnClickListener(MyClick())
        rootView.findViewById<DrawableCenterTextView>(R.id.tv_rank).setOnClickListener(MyClick())
        rootView.findViewById<ImageView>(R.id.tv_chapter_location).setOnClickListener(MyClick())
        rootView.findViewById<TextView>(R.id.tv_chapter_top).setOnClickListener(MyClick(1))
        rootView.findViewById<TextView>(R.id.tv_chapter_bottom).setOnClickListener(MyClick(2))
        val chapterWebView = rootView.findViewById<WebView>(R.id.tv_chapter_webview)
        var chapter_rv = rootView.findViewById<RecyclerView>(R.id.rv_chapter)
        val linearLayoutManager = LinearLayoutManager(mActivity)
        linearLayoutManager.orientation = LinearLayoutManager.VERTICAL
        mChapterAdapter = ReadChapterAdapter(mActivity, null, recycleViewClickListener, 0)
        chapter_rv.layoutManager = linearLayoutManager
        chapter_rv.adapter = mChapterAdapter
        chapter_rv.addOnScrollListener(recyclerScroll)
        rootView.findViewById<VerticalSeekBar>(R.id.verSeek).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }
            override fun onStopTrackingTouch(seekBar: SeekBar) {
            }
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Inverse of the mapping in recyclerScroll; with 100 chapters and mItemNum 9 the
                // bar runs 0..91, and progress 91 gives item 0 while progress 0 gives item 91, so
                // the top of the bar is the top of the list.
                var progress_temp=mChapterList.size-progress-mItemNum
                Logger.i("chapterDir", "当前滑动位置" + (progress_temp))
                // Setting progress from onScrolled also lands here with fromUser false, so without
                // this check a programmatic update during a drag would scroll the list back under
                // the finger.
                if (!mListSlide) {//当前没有滑动才能移动
                    val layoutManager = rootView.findViewById<RecyclerView>(R.id.rv_chapter).layoutManager as LinearLayoutManager
                    layoutManager.scrollToPositionWithOffset(progress_temp, 0)
                }
            }
        })
    }

    /**
     * Can run more than once, because the refresh button calls it again; each run reloads the
     * cache and then fetches from the network.
     */
    override fun initData() {
        try {
            var typeCode=0
            when(type){
                "book"->typeCode=1
                "comic"->typeCode=2
            }
            Logger.i("fragmentChapterCatalog","开始获取规则")
            // Both database queries run off the UI thread; every view change is posted back to the
            // RecyclerView instead of being made here.
            Thread(Runnable {
                val bookCache = SqlDataUtils.selectCacheByName2(book.name,typeCode, book.web_id)
                mChapterList = SqlDataUtils.selectChapterCacheCatalog(bookCache.id.toInt())
                if (mChapterList.size > 0) {
                    // The post runs on the UI thread after 500 ms and checks the list again before
                    // filling the adapter, then sizes the seek bar and scrolls to the book's saved
                    // chapter.
                    rootView!!.findViewById<RecyclerView>(R.id.rv_chapter).postDelayed({
                        if (mChapterList.isNotEmpty()) {
                            mChapterAdapter.setShowIndex(book.chapter_index)
                            mChapterAdapter.setData(mChapterList, QUtils.user.vip != 1)
                            rootView!!.findViewById<TextView>(R.id.tv_chapter_num).text = "共" + mChapterList.size + "章"
                        }
                        setVerSeek()
                        rootView!!.findViewById<RecyclerView>(R.id.rv_chapter).scrollToPosition(book.chapter_index)
                    }, 500)
                }
                // Runs after the cache load on the same thread, so getNetData sees the cached
                // count and only adds chapters past it; it runs even when the cache is empty.
                getNetData()
            }).start()
        }catch (e:Exception){
            Logger.i("章节列表","获取本地缓存异常")
        }
    }
    /**
     * Only the "xpath" and "javascript" values of chapter_get_types do anything; any other value
     * leaves the list as loaded from the cache.
     */
    fun getNetData(){
        val oneRule = CatchUtils.getOneRule(book.web_id, type) as WebsiteRuleBean
        when(oneRule.chapter_get_types){
            "xpath"->{
                    // The page download and parsing run on their own thread, because setHttpHeader
                    // fetches the page before returning the document.
                    Thread(Runnable {
                        try {
                            val document = WebDataUtils.setHttpHeader(book.chapter_list_url, ArrayMap())
                            var chapterList = document.select(oneRule.chapter_list_rule)
                            // Holds the entries in reverse, from the last one down to index
                            // chapter_list_xid, so the leading xid entries are left out; with 10
                            // entries and xid 2 it holds entries 9 down to 2, which is 8 in all.
                            val chapterList2 = Elements()
                            for (x in chapterList.size-1 downTo oneRule.chapter_list_xid) {
                                chapterList2.add(chapterList[x])
                            }
                            // The reversed list is used only when chapter_get_order is exactly the
                            // string "false"; otherwise the page order is kept.
                            if (oneRule.chapter_get_order == "false") {
                                chapterList = chapterList2
                            }
                            // Nothing is added or redrawn unless the page lists more entries than
                            // are already held.
                            if (mChapterList.size<chapterList.size){
                                // Starts past the chapters already held, and in page order past the
                                // chapter_list_xid leading entries (the reversed list has none left),
                                // so a refresh only adds entries the cache does not yet have.
                                for (index in mChapterList.size+(if (oneRule.chapter_get_order == "false") 0 else oneRule.chapter_list_xid) until chapterList.size) {
                                    if(index<mChapterList.size){
                                        continue
                                    }
                                    val chapter = Chapter()
                                    // The name is the text, and the link is the href, of whatever
                                    // chapter_url_rule selects inside each entry.
                                    val name = chapterList[index].select(oneRule.chapter_url_rule).text()
                                    chapter.name = name
                                    // An href containing "http" anywhere is kept as is; otherwise
                                    // it is joined to the site's base, so "/c/12.html" becomes
                                    // oneRule.url + "/c/12.html".
                                    if (chapterList[index].select(oneRule.chapter_url_rule).attr("href").contains("http")) {
                                        chapter.chapter_url = chapterList[index].select(oneRule.chapter_url_rule).attr("href")
                                    } else {
                                        chapter.chapter_url = oneRule.url + chapterList[index].select(oneRule.chapter_url_rule).attr("href")
                                    }
                                    // The id and the stored c_index are both the entry's index in
                                    // the fetched list.
                                    chapter.id = index.toLong()
                                    var typeCode=0
                                    when(type){
                                        "book"->{typeCode=1}
                                        "comic"->{typeCode=2}
                                    }
                                    // Looked up again for each chapter to obtain the cache row id
                                    // that the new chapter rows point to through b_id.
                                    val bookCache = SqlDataUtils.selectCacheByName2(book.name,typeCode, book.web_id)
                                    val tempCache = ChapterCacheBean()
                                    tempCache.b_id = bookCache.id.toInt()
                                    tempCache.url = chapter.chapter_url
                                    tempCache.c_name = chapter.name
                                    tempCache.c_index = index
                                    // A chapter is appended to the list only when the insert
                                    // reports a positive result, so the shown list follows what
                                    // was stored.
                                    val insert = SqlDataUtils.addCacheList(tempCache)
                                    if(insert>0){
                                        mChapterList.add(chapter)
                                    }
                                }
                                Logger.i("bookRead", mChapterList.toString())
                                // Same delayed refresh as in initData, so the new chapters, count
                                // and seek bar range appear together.
                                rootView!!.findViewById<RecyclerView>(R.id.rv_chapter).postDelayed({
                                    if (mChapterList.isNotEmpty()) {
                                        mChapterAdapter.setShowIndex(book.chapter_index);
                                        mChapterAdapter.setData(mChapterList, QUtils.user.vip != 1)
                                        rootView!!.findViewById<TextView>(R.id.tv_chapter_num).text = "共" + mChapterList.size + "章"
                                    }
                                    setVerSeek()
                                    rootView!!.findViewById<RecyclerView>(R.id.rv_chapter).scrollToPosition(book.chapter_index)
                                }, 500)
                            }
                        } catch (e: Exception) {
                            // Any failure while downloading, selecting or storing ends here and is
                            // reported with a toast on the UI thread.
                            mActivity!!.runOnUiThread(Runnable {
                                ToastUtils.showMessage(mActivity!!, "获取列表异常")
                            })

                        }
                    }).start()
            }
            "javascript"->{
                // WebView must be created and driven on the UI thread, so this branch posts to
                // myHandler instead of starting a thread.
                myHandler.post(Runnable {
                    WebDataUtilsNew.getHttpDomByWebView(mActivity,book.chapter_list_url,object :WebViewClient(){
                        override fun onPageFinished(view: WebView, url: String) {
                            super.onPageFinished(view, url)
                            // evaluateJavascript runs the rule's script once the page has loaded
                            // and hands its result to onReceiveValue as a JSON-encoded string.
                            view.evaluateJavascript("javascript:" + oneRule.chapter_list_javascript, object : ValueCallback<String> {
                                override fun onReceiveValue(value: String?) {
                                    // evaluateJavascript yields the string "null" when the script
                                    // produces no value, and nothing is added in that case.
                                    if (value != "null") {
                                        try {
                                            val s = value
                                            // The script must return a JSON array of objects with
                                            // "url" and "name" keys; a missing key makes getString
                                            // throw, which the catch below reports.
                                            val chapterListJson = JSONArray(s)
                                            if (mChapterList.size<chapterListJson.length()) {
                                                // There is no reversal here; with nothing cached and
                                                // chapter_list_xid 2, reading starts at array index
                                                // 2.
                                                for (index in mChapterList.size+oneRule.chapter_list_xid until chapterListJson.length()) {
                                                    if(index<mChapterList.size){
                                                        continue
                                                    }
                                                    val chapterJs = chapterListJson.getJSONObject(index)
                                                    val chapterUrl = chapterJs.getString("url")
                                                    val chapterName = chapterJs.getString("name")
                                                    val chapter = Chapter()
                                                    chapter.name = chapterName
                                                    if (chapterUrl.contains("http")) {
                                                        chapter.chapter_url = chapterUrl
                                                    } else {
                                                        chapter.chapter_url = oneRule.url + chapterUrl
                                                    }
                                                    chapter.id = index.toLong()
                                                    var typeCode=0
                                                    when(type){
                                                        "book"->{typeCode=1}
                                                        "comic"->{typeCode=2}
                                                    }
                                                    // This lookup and the insert below run in the
                                                    // WebView callback, unlike the xpath branch, which
                                                    // does them on a worker thread.
                                                    val bookCache = SqlDataUtils.selectCacheByName2(book.name,typeCode, book.web_id)
                                                    val tempCache = ChapterCacheBean()
                                                    tempCache.b_id = bookCache.id.toInt()
                                                    tempCache.url = chapter.chapter_url
                                                    tempCache.c_name = chapter.name
                                                    tempCache.c_index = index
                                                    val insert = SqlDataUtils.addCacheList(tempCache)
                                                    if(insert>0){
                                                        mChapterList.add(chapter)
                                                    }
                                                }
                                                Logger.i("bookRead", mChapterList.toString())
                                                // Same delayed refresh as in initData and the xpath
                                                // branch.
                                                rootView!!.findViewById<RecyclerView>(R.id.rv_chapter).postDelayed({
                                                    if (mChapterList.isNotEmpty()) {
                                                        mChapterAdapter.setShowIndex(book.chapter_index)
                                                        mChapterAdapter.setData(mChapterList, QUtils.user.vip != 1)
                                                        rootView!!.findViewById<TextView>(R.id.tv_chapter_num).text = "共" + mChapterList.size + "章"
                                                    }
                                                    setVerSeek()
                                                    rootView!!.findViewById<RecyclerView>(R.id.rv_chapter).scrollToPosition(book.chapter_index)
                                                }, 500)
                                            }
                                        } catch (e: Exception) {
                                            mActivity!!.runOnUiThread(Runnable {
                                                ToastUtils.showMessage(mActivity!!, "获取列表异常")
                                            })

                                        }
                                    }
                                }
                            })
                        }
                    })
                })
            }
        }
    }
    //章节目录点击事件
    var recycleViewClickListener: ReadChapterAdapter.RecycleViewClickListener = object : ReadChapterAdapter.RecycleViewClickListener {
        // When showState is false the adapter shows the list reversed, so a position is mapped
        // back; with 50 chapters, position 0 becomes index 49.
        override fun click(position: Int) {
           var index=position
            if(!showState){
                index=mChapterList.size-index-1
            }
            Logger.i("chapter_book", "当前点击：" + (index))
            val intent = Intent()
            intent.putExtra("chapter_index", index)
            // The Chapter is cast to Serializable so it can travel in the result Intent with its
            // index.
            intent.putExtra("chapter", mChapterList[index] as Serializable)
            // The caller receives RESULT_OK with "chapter_index" and "chapter", and the catalog
            // screen closes.
            mActivity!!.setResult(Activity.RESULT_OK, intent)
            mActivity!!.finish()
        }
    }
    /**
     * Reads the visible range after the list has been filled; with 100 chapters and item 9 as the
     * last visible, both max and progress become 91, which puts the bar at the top.
     */
    fun setVerSeek(){
        val linearLayoutManager = rootView!!.findViewById<RecyclerView>(R.id.rv_chapter).layoutManager as LinearLayoutManager
        //第一个可见的Item的位置
        var firstItem = linearLayoutManager.findFirstVisibleItemPosition()
        //最后一个可见的Item的位置
        var lastItem = linearLayoutManager.findLastVisibleItemPosition()
        Logger.i("chapter_rv.post", "" + firstItem + "最后一个显示数量： " + lastItem)
        mItemNum = lastItem
        rootView!!.findViewById<VerticalSeekBar>(R.id.verSeek).max = mChapterList.size - mItemNum
        rootView!!.findViewById<VerticalSeekBar>(R.id.verSeek).progress = mChapterList.size - mItemNum
    }
    /**
     * arg comes from the MyClick instance attached to the view; the top and bottom labels are
     * registered with 1 and 2.
     */
    override fun click(v: View?, arg: Int) {
        when(v!!.id){
            // Reloads the cache and fetches the site again through initData.
            R.id.tv_refresh->{
                initData()
            }
            R.id.tv_rank->{
            }
            // Puts the book's saved chapter at the very top of the list.
            R.id.tv_chapter_location->{
                (rootView!!.findViewById<RecyclerView>(R.id.rv_chapter).layoutManager as LinearLayoutManager)
                        .scrollToPositionWithOffset(book.chapter_index, 0)
            }
            // Highlights the chosen label, resets the other one and records the order in
            // showState.
            R.id.tv_chapter_top,R.id.tv_chapter_bottom->{
                if (arg==1) {
                    rootView!!.findViewById<TextView>(R.id.tv_chapter_bottom).setTextColor(mActivity!!.getColor(R.color.color_33))
                    rootView!!.findViewById<TextView>(R.id.tv_chapter_top).setTextColor(mActivity!!.getColor(R.color.color_f03))
                    showState = true
                }else if(arg==2){
                    rootView!!.findViewById<TextView>(R.id.tv_chapter_top).setTextColor(mActivity!!.getColor(R.color.color_33))
                    rootView!!.findViewById<TextView>(R.id.tv_chapter_bottom).setTextColor(mActivity!!.getColor(R.color.color_f03))
                    showState = false
                }
                // The adapter's order must match showState, or click would map taps to the wrong
                // chapter.
                mChapterAdapter.setSort(showState)
            }

        }
    }
    // Recyclerview滑动监听，同步进度条位置并记录滑动状态
    var recyclerScroll=object : RecyclerView.OnScrollListener() {
        // Keeps the bar in step with the list using the inverse of onProgressChanged; with 100
        // chapters, mItemNum 9 and item 30 at the top, progress is 61, which maps back to item 30.
        override fun onScrolled(rView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(rView, dx, dy)
            val linearLayoutManager = rView.layoutManager as LinearLayoutManager
            // 屏幕中第一个子项
            val view = rView.getChildAt(0)
            if (view != null) {
                var lastPosition = linearLayoutManager.getPosition(view)
                Logger.i("recycler_TrackingTouch", lastPosition.toString())
                rootView!!.findViewById<VerticalSeekBar>(R.id.verSeek).progress = (mChapterList.size - lastPosition) - mItemNum
            }
        }

        // SCROLL_STATE_SETTLING is not handled, so after a fling mListSlide stays as the drag left
        // it until the list comes to rest.
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
            // 当不滚动时
            when (newState) {
                RecyclerView.SCROLL_STATE_IDLE -> {
                    Logger.i("recyclerScroll", "滑动结束.........")
                    mListSlide = false
                }
                RecyclerView.SCROLL_STATE_DRAGGING -> {
                    Logger.i("recyclerScroll", "滑动开始.........")
                    mListSlide = true
                }
            }
        }
    }

    /**
     * Layout inflated for this fragment; initView looks up its views by the ids used above.
     */
    override fun getLayout(): Int {
        return R.layout.chapter_book_catalog_fragment
    }
}
