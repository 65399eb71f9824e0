/*
 * Shows a comic one chapter at a time, either as a vertical list of page images or as the
 * chapter's source page in a WebView. The chapter list comes from the local cache tables or is
 * scraped with the site rule (a jsoup thread for "xpath", a WebView for "javascript") and then
 * written back. Chapter images come from the database or from the rule, and each loaded chapter is
 * stored in mComicListData by chapter index, together with its previous and next indexes, which
 * setChapterCacheData uses for paging. mReadShowData maps list positions to chapter and page for
 * the position label. On finish the position is saved to shelf and history and uploaded for
 * logged-in users, and non-VIP users get a delayed banner ad with a reward video that suppresses
 * it for a while.
 */
package com.talnodex.yuelai.comic.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import com.talnodex.yuelai.R
import com.talnodex.yuelai.bean.BookBean
import com.talnodex.yuelai.bean.Chapter
import com.talnodex.yuelai.bean.ChapterCacheBean
import com.talnodex.yuelai.bean.ComicBean
import com.talnodex.yuelai.bean.ComicReadBean
import com.talnodex.yuelai.bean.ReadConfig
import com.talnodex.yuelai.bean.WebsiteRuleBean
import com.talnodex.yuelai.decipherimag.DeEncryptedImageFetcher
import com.talnodex.yuelai.inf.OnRecyclerViewClickListener
import com.talnodex.yuelai.net.RClient
import com.talnodex.yuelai.net.ResponseCallBack
import com.talnodex.yuelai.services.ComicDownloadService
import com.talnodex.yuelai.ui.activity.BookDetailsActivity
import com.talnodex.yuelai.ui.activity.LoginActivity
import com.talnodex.yuelai.ui.activity.NewWebView
import com.talnodex.yuelai.ui.activity.ReadBookChapterActivity
import com.talnodex.yuelai.ui.activity.RewardVideoActivity
import com.talnodex.yuelai.ui.activity.WebsiteListActivity
import com.talnodex.yuelai.ui.base.BaseActivity
import com.talnodex.yuelai.ui.view.GetDialog
import com.talnodex.yuelai.ui.view.LoadDialogFragmentJ
import com.talnodex.yuelai.ui.view.screcyclerview.SCRecyclerView
import com.talnodex.yuelai.utils.BrightnessTools
import com.talnodex.yuelai.utils.CatchUtils
import com.talnodex.yuelai.utils.Logger
import com.talnodex.yuelai.utils.QUtils
import com.talnodex.yuelai.utils.SjmUIUtils
import com.talnodex.yuelai.utils.SqlDataUtils
import com.talnodex.yuelai.utils.StatusBarUtil
import com.talnodex.yuelai.utils.ToastUtils
import com.talnodex.yuelai.utils.WebDataUtils
import com.talnodex.yuelai.utils.WebDataUtilsNew
import com.sjm.sjmsdk.ad.SjmAdError
import com.sjm.sjmsdk.ad.SjmNativeExpressAd
import com.sjm.sjmsdk.ad.SjmNativeExpressAdListener
import com.sjm.sjmsdk.ad.SjmRewardVideoAd
import com.sjm.sjmsdk.ad.SjmRewardVideoAdListener
import com.sjm.sjmsdk.ad.SjmSize

import java.lang.ref.WeakReference
import java.util.Calendar
import java.util.Date

import kotlinx.android.synthetic.main.cartoon_read_activity.*

import org.jsoup.nodes.Document
import org.jsoup.select.Elements

/**
 * now_chapterId is the chapter index read by the menu, bookmark, seek bar, download and save
 * steps. Many methods reassign it, so its value at call time decides which chapter they act on.
 */
class ComicReadActivity : BaseActivity() {
    lateinit var anim_top_in: Animation
    lateinit var anim_top_out: Animation
    lateinit var anim_bottom_in: Animation
    lateinit var anim_bottom_out: Animation
    lateinit var anim_chapter_in: Animation
    lateinit var anim_chapter_out: Animation
    /**
     * Intended menu state for tap toggling. onCreate sets it to true right before the first
     * showSetting.
     */
    var isMenuShow = false //菜单是否可见
    /**
     * Passed to setNight and then flipped, so the first tap applies the night icon with brightness
     * 40.
     */
    var isPageShow = false //日夜模式标志位
    /**
     * Blocks a second reward-video load while one is pending. It is cleared on load, error, cache,
     * close and show error, but not on show or reward.
     */
    var isload = false
    val REQUEST_CHANGE_SOURCE = 205
    /**
     * Site id as a string, handed to SelectDownloadDialog.
     */
    var icid = "0"
    //入口参数实体类
    internal var mComicData = ComicBean()
    //书籍实体类
    internal var mBookData = BookBean()
    /**
     * read_type true means the next changeReadPage switches to the source web page. read_loading
     * turns true once a non-empty image list has been shown.
     */
    private var mConfig = ReadConfig()
    //当前阅读页码
    private var now_read_site = 1
    //当前章节列表
    internal var mChapterData: MutableList<Chapter>? = null
    //已加载的章节内容 键：章节下标
    private var mComicListData: MutableMap<Int, ComicBean>? = null
    //网站规则
    var mWebRule: WebsiteRuleBean? = null
    val REQUEST_VIDEO = 204
    //漫画阅读的适配器
    lateinit var mComicAdapter:ComicImgAdapter
    /**
     * Index into mChapterData, not the chapter's database id.
     */
    internal var now_chapterId = 0
    /**
     * Chapter whose next chapter was last prefetched by the scroll listener. setChapterCacheData
     * refetches through getReadContent when the current chapter equals it.
     */
    private var begin_chapterId = 0
    private var mTop_y = 0
    val REQUEST_UPDATE_CHAPTER = 206
    /**
     * Hours of ad-free time. initSetAd compares against no_ad_time*3600, so 4 means 14400 seconds.
     */
    private var no_ad_time = 4

    //适配器点击 0 菜单 1 看视频去广告 2 开通VIP
    private val clickAdapter = object : OnRecyclerViewClickListener {
        override fun click(position: Int) {
            if (position == 0) {
                if (isMenuShow) hideSetting() else showSetting()
                isMenuShow = !isMenuShow
            } else if (position == 1) {
                showVideoAd()
            } else if (position == 2) {
                // A logged-in user gets the VIP web page (request 2002), anyone else gets the
                // login page (2001). onActivityResult reloads the book after either one.
                if (QUtils.user.isLogin) {
                    val bundle = Bundle()
                    bundle.putString("url", mComicData.payurl)
                    bundle.putString("title", "开通VIP")
                    bundle.putString("type", "VIP")
                    val intent = Intent(mActivity, NewWebView::class.java)
                    intent.putExtra("data", bundle)
                    startActivityForResult(intent, 2002)
                } else {
                    val intent = Intent(mActivity, LoginActivity::class.java)
                    startActivityForResult(intent, 2001)
                }
            }
        }
    }

    /**
     * Confirm dialog for the ad-free offer. Its text uses no_ad_time, e.g. "看一条小视频，4小时无广告打扰", and
     * only button 1 starts the reward video.
     */
    private fun removeAd() {
        GetDialog.commonConfirmPop(mActivity,"去广告"
            ,"看一条小视频，"+no_ad_time.toString()+"小时无广告打扰",object : GetDialog.OnClick{
                override fun click(position: Int) {
                    if (position == 1){
                        requestRewardAd()
                    }
                }
            })
    }
    /**
     * True once the banner has been requested; false when ads are off or still suppressed.
     */
    var readIsAd = false
    /**
     * The container, close label and overlay view are made visible before loading, so the ad has a
     * place to render. A load error hides all three again. Closing the ad hides only the container
     * and then offers the ad-free video.
     */
    private fun requestBotBannerAd(){
        findViewById<FrameLayout>(R.id.comic_layout_adv).visibility = View.VISIBLE
        findViewById<TextView>(R.id.tv_cancel_ad).visibility = View.VISIBLE
        findViewById<View>(R.id.ad_view).visibility = View.VISIBLE
        val sjmNativeExpressAd = SjmNativeExpressAd(mActivity, "YOUR_NATIVE_AD_ID",object : SjmNativeExpressAdListener{
            override fun onSjmAdLoaded() {
                Log.d("test","onSjmAdLoaded")
                findViewById<FrameLayout>(R.id.comic_layout_adv).visibility = View.VISIBLE
            }
            override fun onSjmAdError(error: SjmAdError?) {
                Log.d("test","onSjmAdError")
                findViewById<FrameLayout>(R.id.comic_layout_adv).visibility = View.GONE
                findViewById<TextView>(R.id.tv_cancel_ad).visibility = View.GONE
                findViewById<View>(R.id.ad_view).visibility = View.GONE
            }
            override fun onSjmAdShow() {
            }
            override fun onSjmAdClicked() {
            }
            override fun onSjmAdClosed() {
                findViewById<FrameLayout>(R.id.comic_layout_adv).visibility = View.GONE
                removeAd()
            }
        },findViewById(R.id.comic_layout_adv))
        // Width is the screen width in dp, truncated to Int, so 392.7 becomes 392.
        val size = SjmSize(SjmUIUtils.getScreenWidthDp(mActivity).toInt(),0)
        sjmNativeExpressAd.setSize(size)
        sjmNativeExpressAd.loadAd()
    }
    lateinit var sjmRewardVideoAd: SjmRewardVideoAd
    /**
     * The video is shown as soon as it loads. On reward the current epoch second is stored with
     * lookAdTime and initSetAd runs again. It then finds less than no_ad_time hours elapsed and
     * hides the banner views.
     */
    private fun requestRewardAd(){
        if (isload){return}
        isload = true
        sjmRewardVideoAd = SjmRewardVideoAd(mActivity,"YOUR_REWARD_AD_ID",object : SjmRewardVideoAdListener {
            override fun onSjmAdLoaded(p0: String?) {
                isload = false
                sjmRewardVideoAd.showAD(mActivity)
            }
            override fun onSjmAdError(p0: SjmAdError?) {
                isload = false
            }
            override fun onSjmAdVideoCached() {
                isload = false
            }
            override fun onSjmAdShow() {
            }
            override fun onSjmAdClick() {
            }
            override fun onSjmAdClose() {
                isload = false
            }
            override fun onSjmAdShowError(p0: SjmAdError?) {
                isload = false
            }
            override fun onSjmAdReward(p0: String?) {
                ToastUtils.showMessage(mActivity, "看视频完成~!")
                CatchUtils.lookAdTime(Date().time/1000)
                readIsAd = false
                initSetAd()
            }
            override fun onSjmAdExpose() {
            }

            override fun onSjmAdVideoComplete() {
            }

            override fun onSjmAdTradeId(
                p0: String?,
                p1: String?,
                p2: Boolean
            ) {
            }

        })
        sjmRewardVideoAd.loadAd()
    }
    /**
     * initView runs before initData because initData writes comic_seekBar and, through
     * getReadContent and setComicShowData, uses the adapter and the mComicListData map that
     * initView creates.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.cartoon_read_activity)
        initView()
        initData()
        isMenuShow = true
        showSetting()
        // Only users with vip 0 go through the ad check.
        if (QUtils.user.vip == 0){
            initSetAd()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }
    /**
     * Compares the stored reward time with now, both in epoch seconds. With a reward at 1000 and
     * now at 10000, 9000 ≤ 14400, so the ad views are hidden. After 14400 seconds the remote
     * "comicchapterbanneradv" switch is checked 2 seconds later. Any exception only prints a
     * message.
     */
    private fun initSetAd(){
        try {
            val t = CatchUtils.getAdTime()
            val currentT = Date().time/1000
            if ((currentT - t) > no_ad_time*3600){
                // The no-argument Handler binds to the calling thread's looper, which is the main
                // thread here, so the delayed run may touch views.
                android.os.Handler().postDelayed(object : Runnable{
                    override fun run() {
                        if (QUtils.getadvertisement("comicchapterbanneradv") == "on") {
                            requestBotBannerAd()
                            readIsAd = true
                        } else {
                            readIsAd = false
                            findViewById<FrameLayout>(R.id.comic_layout_adv).visibility = View.GONE
                            findViewById<TextView>(R.id.tv_cancel_ad).visibility = View.GONE
                            findViewById<View>(R.id.ad_view).visibility = View.GONE
                        }
                    }
                },2000)
            }else{
                readIsAd = false
                findViewById<FrameLayout>(R.id.comic_layout_adv).visibility = View.GONE
                findViewById<TextView>(R.id.tv_cancel_ad).visibility = View.GONE
                findViewById<View>(R.id.ad_view).visibility = View.GONE
            }
        }catch (e: Exception){
            println("广告信息异常")
        }
    }
    private fun initView() {
        // The load dialog also hides root_layout until hideLoadDialog shows it again.
        showLoadDialog()
        //添加点击事件
        comic_tv_back.setOnClickListener(MyClick())
        comic_tv_direct.setOnClickListener(MyClick())//目录
        comic_tv_night.setOnClickListener(MyClick())
        comic_tv_setting.setOnClickListener(MyClick())
        // Taps on the root layout and on the list both reach click, which toggles the menu.
        root_layout.setOnClickListener(MyClick())
        comic_recyclerview.setOnClickListener(MyClick())
        tv_cancel_ad.setOnClickListener(MyClick())
        ad_view.setOnClickListener(MyClick())
        comic_read_url.setOnClickListener(MyClick())
        tv_comicmark.setOnClickListener(MyClick())
        tv_comic_change_source.setOnClickListener(MyClick())
        comic_tv_load.setOnClickListener(MyClick())//缓存
        // The argument tells click the direction: 1 steps back, 2 steps forward.
        iv_top_chapter.setOnClickListener(MyClick(1))//上一章
        iv_down_chapter.setOnClickListener(MyClick(2))//下一章
        iv_down_chapter.setOnClickListener(MyClick(2))

        //实例化动画
        anim_top_in = AnimationUtils.loadAnimation(this, R.anim.read_top_in)
        anim_top_out = AnimationUtils.loadAnimation(this, R.anim.read_top_out)
        anim_bottom_in = AnimationUtils.loadAnimation(this, R.anim.read_bottom_in)
        anim_bottom_out = AnimationUtils.loadAnimation(this, R.anim.read_bottom_out)
        anim_chapter_in = AnimationUtils.loadAnimation(this, R.anim.chapter_in)
        anim_chapter_out = AnimationUtils.loadAnimation(this, R.anim.chapter_out)

        //设置圆角背景
        comic_read_site.background = QUtils.getGradientDrawable(this, 12, R.color.btransparent80)
        comic_web_change.background = QUtils.getGradientDrawable(this, 2, R.color.color_67)
        comic_read_url.background = QUtils.getGradientDrawable(this, 2, R.color.color_3a3)
        tv_cancel_ad.background = QUtils.getGradientDrawable(mActivity,15,R.color.btransparent50)
        chapter_change_layout.background = QUtils.getGradientDrawable(mActivity,5,R.color.transparent50)
        tv_time.background = QUtils.getGradientDrawable(this,12,R.color.btransparent80)
        //设置布局管理器
        val linearLayoutManager = LinearLayoutManager(mActivity)
        linearLayoutManager.orientation = LinearLayout.VERTICAL
        //设置loadingListener
        comic_recyclerview.setLoadingListener(loadingListener)
        //设置上拉加载下拉刷新
        comic_recyclerview.setPullRefreshEnabled(true)
        comic_recyclerview.setLoadingMoreEnabled(true)
        comic_recyclerview.setHasFixedSize(true)
        comic_recyclerview.isNestedScrollingEnabled = false
        // Pull-down refresh and load-more both go through loadingListener into
        // setChapterCacheData.
        comic_recyclerview.setLayoutManager(linearLayoutManager)
        mComicListData = LinkedHashMap()
        // Starts with no images. Chapters are added later through setList.
        mComicAdapter = ComicImgAdapter(mActivity,mBookData,null,clickAdapter)
        comic_recyclerview.setAdapter(mComicAdapter)
        //RecyclerView的滑动监听器
        comic_recyclerview.addOnScrollListener(recyclerScroll)
        //设置全屏相关
        StatusBarUtil.StatusBarLightMode(mActivity)
        StatusBarUtil.setFullScreen(mActivity, 1)

        // The WebView is set up here but stays hidden until changeReadPage turns on web mode.
        setWebView()
    }

    override fun getStateView(): View? {
        return null
    }
    override fun onLowMemory() {
        super.onLowMemory()
        System.gc()
    }
    /**
     * Settings for source-page reading: JavaScript, DOM storage, network images and mixed content
     * are allowed, so the site renders as in a browser.
     */
    private fun setWebView() {
        val webSettings = comic_web_read.settings

        //支持http和https
        if (Build.VERSION.SDK_INT >= 21) {
            webSettings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        }

        webSettings.layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN
        webSettings.javaScriptEnabled = true //开启javascript
        webSettings.javaScriptCanOpenWindowsAutomatically = true //开启可以由javascript自动开启的窗口
        webSettings.blockNetworkImage = false //设置从网络加载图片的加锁 false表示不锁
        webSettings.domStorageEnabled = true //开启本地存储

        comic_web_read.webChromeClient = WebChromeClient()
        comic_web_read.isVerticalScrollBarEnabled = false
        comic_web_read.isHorizontalScrollBarEnabled = false
        comic_web_read.webViewClient = object : WebViewClient() {
            // http and https return false, so the WebView loads them itself. Any other scheme
            // returns true, and this client does nothing further with it.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                //只在当前页面加载http和https链接
                return !url.startsWith("http:") && !url.startsWith("https:")
            }
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
            }
            // Stops and hides the loading animation that showDialog2 starts when web mode begins.
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                layout_load.cancel()
                layout_load.visibility = View.GONE
            }
        }
    }

    /**
     * The minutes shown are adsTime divided by 60 with integer division, e.g. 150 gives 2. On
     * confirm, the reward activity gets the incentive app id, and its result returns as
     * REQUEST_VIDEO.
     */
    private fun showVideoAd(){
        GetDialog.commonConfirmPop(mActivity,"去广告"
            ,"看一条小视频，"+QUtils.getInitBean()!!.adsTime/60+"分钟无广告打扰",object : GetDialog.OnClick{
                override fun click(position: Int) {
                    if (position == 1){
                        val intent = Intent(mActivity,RewardVideoActivity::class.java)
                        val incentive = QUtils.getInitBean()!!.adsList!!.incentive!!
                        intent.putExtra("adId",incentive.appid)
                        startActivityForResult(intent, REQUEST_VIDEO)
                    }
                }

            })
    }

    /**
     * Requires a BookBean under "comic". If the extra is missing, the cast throws. The saved
     * chapter index becomes both read_xid and now_chapterId, and the saved page becomes read_page.
     */
    internal fun initParameter() {//入口为实体类，使用Serializable传输
        val intent = intent//入口参数传递过来的值
        //获取入口过来的数据信息
        mBookData = intent.getSerializableExtra("comic") as BookBean
        mComicData.web_id = mBookData.web_id
        icid = mBookData.web_id.toString()
        mComicData.name = mBookData.name
        mComicData.comicPic = mBookData.book_img
        mComicData.read_xid = mBookData.chapter_index
        mComicData.read_page = mBookData.page_index
        //chapter_url 本网站将储存书籍目录地址
        mComicData.chapter_url = mBookData.chapter_list_url
        //当前章节下标
        now_chapterId = mBookData.chapter_index
        Logger.i("comicReadActivity", "漫画阅读器接收：$mBookData")
    }

    /**
     * Can run again from onActivityResult. It resets mChapterData to an empty list before deciding
     * between the cache and a network fetch.
     */
    private fun initData() {
        initParameter()
        mChapterData = ArrayList()

        //获取网站规则
        mWebRule = CatchUtils.getOneRule(mComicData.web_id, "comic")

        // Decryption, header and CDN settings go to the image fetcher before any image loads. A
        // rule that lacks any of them throws here.
        val loadRule = CatchUtils.getOneRule(mBookData.web_id, "comic")
        DeEncryptedImageFetcher.setDecryption(loadRule.decryption!!)
        DeEncryptedImageFetcher.headSetting(loadRule.header!!)
        DeEncryptedImageFetcher.cdnSetting(loadRule.cdn_acceleration!!)
        //根据书名查询缓存
        val mCacheBean = SqlDataUtils.selectCacheByName2(mComicData.name, 2, mComicData.web_id)
        if (mCacheBean.id.toInt() != 0) {
            if (mCacheBean.web_id == mBookData.web_id){
                //查询章节缓存
                mChapterData = SqlDataUtils.selectChapterCacheList(mCacheBean.id.toInt())
                // With max set to size - 1, seek bar progress is the chapter index itself. The max
                // comes first, so a saved chapter past the old max is not clamped to it; the saved
                // chapter is read before, as the max's callback reports the old progress.
                val readXid = mComicData.read_xid
                comic_seekBar.max = mChapterData!!.size - 1
                //根据目录缓存更新进度
                comic_seekBar.progress = readXid
            }
        }
        // An empty list starts the catalogue fetch with isGetData true, so the fetch itself opens
        // the saved chapter through setChapterCacheData(0).
        if (mChapterData!!.size == 0) {//如果数据库中该书没有章节缓存 进行获取
            //获取章节数据
            getBookDir()
            isFirst = false
            Logger.d("Comic", "本地无缓存，网络获取")
        } else {//如果数据库中已经存在章节缓存
            Logger.d("Comic", "读取缓存")
            mComicData.id = mCacheBean.id
            // An out-of-range saved index falls back to the first chapter's URL for the label.
            try {
                comic_read_url.text = mChapterData!![now_chapterId].chapter_url
            }catch (e:Exception){
                comic_read_url.text = mChapterData!![0].chapter_url
            }
            //获取指定章节阅读内容
            getReadContent(mComicData.read_xid,mComicData.read_page)
        }
        if (QUtils.user.vip == 0){
        }

        //添加监听
        comic_seekBar.setOnSeekBarChangeListener(ChapterSeekBarListener(this))
    }

    /**
     * Any exception, e.g. an index outside mChapterData, is caught and only logged.
     */
    override fun click(v: View?,arg:Int){
        try {
            when (v!!.id) {
                com.vpapps.R.id.comic_read_url -> {
                    GetDialog.commonConfirmPop(mActivity,"是否确定切换?","确定后如果想恢复重新点击顶部url链接即可",object : GetDialog.OnClick{
                        override fun click(position: Int) {
                            if (position == 1){
                                changeReadPage()
                            }
                        }
                    })
                }
                com.vpapps.R.id.comic_tv_back -> {
                    // addToShelf returns true only when the comic is already on the shelf.
                    // Otherwise its dialog decides whether to leave.
                    if (addToShelf())
                    {
                        setResult(2005)
                        finish()
                    }
                }
                com.vpapps.R.id.comic_tv_night -> setNight(isPageShow)
                com.vpapps.R.id.comic_recyclerview, com.vpapps.R.id.root_layout -> {
                    if (isMenuShow) hideSetting() else showSetting()
                    isMenuShow = !isMenuShow
                }
                com.vpapps.R.id.tv_cancel_ad,com.vpapps.R.id.ad_view -> {
                    removeAd()
                }
                com.vpapps.R.id.tv_comic_change_source -> {
                    changeSource()
                }
                com.vpapps.R.id.tv_comicmark -> {
                    addComicmark()
                }
                // The index is clamped with a toast at either end, then the chapter at that index
                // is reloaded. With 10 chapters at index 9, "next" keeps 9, shows "已经是最后一话了" and
                // reloads chapter 9.
                com.vpapps.R.id.iv_down_chapter,com.vpapps.R.id.iv_top_chapter ->{
                    if (arg == 1){
                        now_chapterId--
                        if (now_chapterId < 0){
                            now_chapterId = 0
                            ToastUtils.showMessage(mActivity,"已经是第一话了")
                        }
                    }else if (arg == 2){
                        // With an empty list the else branch sets now_chapterId to -1, and
                        // setChapterCacheData then returns without loading.
                        if (now_chapterId < mChapterData!!.size - 1) {
                            now_chapterId++
                        }else{
                            now_chapterId = mChapterData!!.size - 1
                            ToastUtils.showMessage(mActivity,"已经是最后一话了")
                        }
                    }
                    mComicData.read_xid = now_chapterId
                    showLoadDialog()
                    setChapterCacheData(3)
                }
                com.vpapps.R.id.comic_tv_load -> {
                    Logger.e("TAG", "first id: ${mChapterData?.get(0)?.id?.toInt()}")
                    Logger.e("TAG", "now id: ${mChapterData?.get(now_chapterId)?.id?.toInt()}")
                    // The dialog gets the database ids of the first and current chapters, or -1
                    // when either is missing.
                    val selectDownloadDialog = SelectDownloadDialog(
                        this, mChapterData?.get(0)?.id ?: -1L, mChapterData?.get(now_chapterId)?.id ?: -1L, mComicData.name,
                        this.icid
                    )
                    hideSetting()
                    selectDownloadDialog.show()
                }
                com.vpapps.R.id.comic_tv_direct -> chapterCatalog()
            }
        }catch (e:Exception){
            Logger.i("comicReadActivity", "漫画阅读器点击异常$e")
        }
    }

    /**
     * Opens the site list for this comic. The chosen site comes back as REQUEST_CHANGE_SOURCE.
     */
    fun changeSource() {
        val intent = Intent(mActivity, WebsiteListActivity::class.java)
        intent.putExtra("bookName",mComicData.name)
        intent.putExtra("web_id",mWebRule!!.id)
        intent.putExtra("type","comic")
        intent.putExtra("abc","666666663")
        startActivityForResult(intent,REQUEST_CHANGE_SOURCE)
        overridePendingTransition(R.anim.chapter_in, 0)
    }

    /**
     * Toggles a bookmark keyed by chapter index, rule URL and name. The icon then shows the next
     * possible action: minus after adding, add after deleting.
     */
    fun addComicmark() {
        Logger.i("comicReadActivity", "当前章节下标$now_chapterId")
        var bookMarkBean = BookBean()
        bookMarkBean.chapter_index = now_chapterId
        bookMarkBean.web_url = mWebRule!!.url
        bookMarkBean.name = mComicData.name
        bookMarkBean.new_chapter = mChapterData!![now_chapterId].name
        if (SqlDataUtils.selectBookmarkByName(bookMarkBean)) {
            if (SqlDataUtils.deleteBookmark(bookMarkBean)) {
                ToastUtils.showMessage(mActivity, "删除书签成功!")
                tv_comicmark.setCompoundDrawablesWithIntrinsicBounds(getDrawable(R.mipmap.icon_bookmark_add), null, null
                    ,null)
            }
        } else {
            if (SqlDataUtils.addBookmark(bookMarkBean)) {
                ToastUtils.showMessage(mActivity, "添加书签成功!")
                tv_comicmark.setCompoundDrawablesWithIntrinsicBounds(getDrawable(R.mipmap.icon_bookmark_minus), null
                    , null,null)
            }
        }
    }

    //更改阅读模式
    private fun changeReadPage() {
        if (mConfig.read_type) {
            //转为原网页阅读
            comic_web_change.text = "原网页"
            comic_web_read.visibility = View.VISIBLE
            try {
                comic_web_read.loadUrl(mChapterData!![now_chapterId].chapter_url)
            }catch (e:Exception){
                comic_web_read.loadUrl(mChapterData!![10].chapter_url)
            }
            comic_recyclerview.visibility = View.GONE
            // The bottom menu is hidden so it does not cover the web page.
            bottom_menu_layout.visibility = View.GONE
            showDialog2()
        } else {
            //漫画内阅读
            comic_web_change.text = "净化"
            comic_web_read.visibility = View.GONE
            comic_recyclerview.visibility = View.VISIBLE
        }
        mConfig.read_type = !mConfig.read_type
        CatchUtils.setReadModel(mConfig.read_type)
    }
    private fun showDialog2() {
        layout_load.start()
    }
    /**
     * The chapter list screen gets mBookData with the current index. Its pick returns as
     * REQUEST_UPDATE_CHAPTER with "chapter_index".
     */
    private fun chapterCatalog(){//跳转目录
        val intent = Intent(mActivity, ReadBookChapterActivity::class.java)//章节目录
        mBookData.chapter_index = now_chapterId
        intent.putExtra("data", mBookData)
        intent.putExtra("type","comic")
        intent.putExtra("abc","666666666")
        startActivityForResult(intent,REQUEST_UPDATE_CHAPTER)
        overridePendingTransition(R.anim.chapter_in, 0)
        hideSetting()
    }

    /**
     * Chooses the fetch by the rule's chapter_get_types. Any value other than "xpath" or
     * "javascript" starts nothing. isGetData true makes the fetch open the saved chapter when it
     * ends.
     */
    private fun getBookDir(isGetData:Boolean = true) {//获取书籍目录
        val myHandler = Handler()
        if (mWebRule!!.chapter_get_types == "xpath") {
            val runnable = BookDirXpathRunnable(this,isGetData)
            Thread(runnable).start()
        } else if (mWebRule!!.chapter_get_types == "javascript") {
            Thread(GetBookDirWebTask(this, myHandler, isGetData)).start()
        }
    }
    /**
     * Writes every chapter with its list index as c_index. Each returned row id of 0 or more is
     * kept in chapter.id, and these ids key the image lookups and the download service.
     */
    fun addCacheChapter(b_id: Int) {
        for (i in mChapterData!!.indices) {
            val chapterBean = mChapterData!![i]
            val cacheBean = ChapterCacheBean()
            cacheBean.b_id = b_id
            cacheBean.url = chapterBean.chapter_url
            cacheBean.c_name = chapterBean.name
            cacheBean.c_index = i
            //将章节缓存数据插入数据库中,并取出Cid  给mChapterData赋值  插入缓存内容的章节Id
            val sql = SqlDataUtils.addCacheList(cacheBean)
            if (sql >= 0) {
                mChapterData!![i].id = sql
            }
        }
    }

    private var loadDialog:DialogFragment? = null
    //显示加载框
    internal fun showLoadDialog(){
        root_layout.visibility = View.GONE
        if (loadDialog!=null){loadDialog?.dismiss()}
        loadDialog = LoadDialogFragmentJ()
        loadDialog?.setStyle(DialogFragment.STYLE_NORMAL, R.style.Dialog_FullScreen)
        loadDialog!!.show(this.supportFragmentManager, "")
    }
    //隐藏加载框
    private fun hideLoadDialog(){
        root_layout.visibility = View.VISIBLE
        loadDialog?.dismiss()
    }

    //关闭框弹框
    internal fun cloneDialog(){
        if (loadDialog!=null){
            loadDialog?.dismiss()
            loadDialog = null
        }
    }

    //显示菜单栏
    private fun showSetting() {
        top_title_layout.startAnimation(anim_top_in)
        bottom_menu_layout.startAnimation(anim_bottom_in)
        top_title_layout.visibility = View.VISIBLE
        bottom_menu_layout.visibility = View.VISIBLE
        comic_tv_night.visibility = View.VISIBLE
        //设置全屏
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    }

    //隐藏菜单栏
    internal fun hideSetting() {
        if (top_title_layout.visibility == View.VISIBLE) {
            top_title_layout.startAnimation(anim_top_out)
            top_title_layout.visibility = View.GONE
        }
        if (bottom_menu_layout.visibility == View.VISIBLE) {
            bottom_menu_layout.startAnimation(anim_bottom_out)
            bottom_menu_layout.visibility = View.GONE
        }
        comic_tv_night.visibility = View.GONE
        StatusBarUtil.setFullScreen(mActivity, 1)
    }
    /**
     * true sets the day icon with brightness 80; false sets the night icon with brightness 40.
     */
    private fun setNight(isShow: Boolean) {
        if (isShow) {
            comic_tv_night.setImageResource(R.mipmap.icon_daytime)
            BrightnessTools.setBrightness(mActivity, 80)
        } else {
            comic_tv_night.setImageResource(R.mipmap.icon_night)
            BrightnessTools.setBrightness(mActivity, 40)
        }
        isPageShow = !isPageShow
    }

    //复写返回按钮
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // With the menu shown, back only hides it. The menu itself is asked, as a scroll
            // hides it without clearing isMenuShow.
            if (top_title_layout.visibility == View.VISIBLE) {
                hideSetting()
                isMenuShow = false
            } else {
                if (addToShelf()) {
                    return super.onKeyDown(keyCode, event)
                }
            }
        } else return super.onKeyDown(keyCode, event)
        return true
    }

    var isFirst = true
    /**
     * Pull-down loads the previous chapter (1) and load-more loads the next one (2).
     */
    private val loadingListener: SCRecyclerView.LoadingListener =
        object : SCRecyclerView.LoadingListener {
            override fun onRefresh() {
                setChapterCacheData(1)
            }

            override fun onLoadMore() {
                Logger.i("comicread","onLoadMore()--设置章节缓存数据")
                setChapterCacheData(2)
            }
        }
    var myHandler = Handler()
    /**
     * Uses the same key as addComicmark so the icon matches the stored bookmark for the current
     * chapter.
     */
    fun updateBookmarkstate(){
        var bookMarkBean = BookBean()
        bookMarkBean.chapter_index = now_chapterId
        bookMarkBean.web_url = mWebRule!!.url
        bookMarkBean.name = mComicData.name
        if (SqlDataUtils.selectBookmarkByName(bookMarkBean)) {
            tv_comicmark.setCompoundDrawablesWithIntrinsicBounds(getDrawable(R.mipmap.icon_bookmark_minus), null, null
                , null)
        } else {
            tv_comicmark.setCompoundDrawablesWithIntrinsicBounds(getDrawable(R.mipmap.icon_bookmark_add), null, null
                , null)
        }
    }

    var recyclerScroll: RecyclerView.OnScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(rView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(rView, dx, dy)
        }
        //滑动状态变化触发
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
            // When scrolling stops, the label, URL text and bookmark icon follow the first visible
            // page. The next chapter is prefetched from the database if it is not loaded yet. In
            // chapter 3 (xzid 4) with begin_chapterId 0, begin_chapterId becomes 3 and chapter 4
            // is prefetched. A missing map entry makes the !! throw, and the catch only logs it.
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                try {
                    setReadMessage(recyclerView)
                    comic_read_url.text =mChapterData!![now_chapterId].chapter_url
                    mComicListData!![now_chapterId]!!.apply {
                        val index = now_chapterId
                        Logger.i("comicread","预加载--onScrollStateChanged" + index + "--------" + zid + "----" + begin_chapterId+"----"+mComicListData!![xzid])
                        if (mComicListData!![xzid] == null) {
                            if (zid != begin_chapterId) {
                                begin_chapterId = zid
                                beganComicData(xzid)
                                Logger.i("comicread","加载下一章数据----onScrollStateChanged"+ xzid+"----zid--"+zid)
                            }
                        }
                    }
                    updateBookmarkstate()
                } catch (e: Exception) {
                    Logger.e("onScrollStateChanged", "漫画报错 设置位置异常")
                }
                // Scrolling also hides an open menu, but isMenuShow keeps its value.
                if (top_title_layout.visibility == View.VISIBLE) {
                    hideSetting()
                }
            }
        }
    }

    /**
     * mComicListData 缓存 键（now_chapterId）-- 值 （ comic）
     * now_chapterId 当前下标  setZid()
     * dataType 1 上一章  2 下一章 其他 当前
     * 设置章节数据
     */
    internal fun setChapterCacheData(dataType: Int){
        if (now_chapterId == -1){
            return
        }
        val comicData = mComicListData!![now_chapterId]
        Logger.i("comicread","设置章节缓存数据---now_chapterId" + now_chapterId+"----"+comicData)
        val chapterId = when (dataType) {
            1 -> {
                // szid is zid minus 1, so in the first chapter it is -1.
                comicData!!.szid
            }
            2 -> {
                // The last chapter's xzid equals the chapter count, and that value is mapped to -1
                // here so the boundary check below treats it as "no next chapter".
                if (comicData!!.xzid == mChapterData!!.size) -1 else comicData.xzid
            }
            else -> {
                now_chapterId
            }
        }
        Logger.i("comicread","设置章节缓存数据---$dataType----$chapterId----${mChapterData!!.size}")
        //初始化提示信息
        var mShowMessage = ""
        // A target of -1 is past the start or end of the list.
        if (chapterId == -1 && dataType!=3) {//到达首尾
            mShowMessage = when (dataType) {
                1 -> {"已经是第一话了"}
                2 -> {"没有下一话了"}
                else -> "章节数据异常"
            }
        } else {//更新章节数据
            // Previous and jump start a new adapter and an empty position map, because the new
            // chapter's pages start at position 0. For next, both are kept, and setReadIndexData
            // numbers the new pages after the existing ones.
            if (dataType == 1 || dataType == 3) {
                mComicAdapter = ComicImgAdapter(mActivity,mBookData, null,clickAdapter)
                comic_recyclerview.setAdapter(mComicAdapter)
                mReadShowData.clear()
            }
            // When the current chapter equals begin_chapterId, the content is fetched again
            // through getReadContent even if a cached entry exists. The first opening (0) goes
            // to the saved page.
            if (mComicListData!![chapterId] == null || now_chapterId == begin_chapterId) {//本地无缓存  网络获取
                Logger.e("TAG", "setChapterCacheData: 222")
                // Only the first opening (0) passes the saved page. Other cases start at the top.
                getReadContent(chapterId, if (dataType == 0) mComicData.read_page else 0)
                return
            } else {
                Logger.e("TAG", "setChapterCacheData: 111")
                val chapterData = mComicListData!![chapterId]!!
                // Cached path: the chapter becomes current and is shown without a fetch.
                now_chapterId = chapterId
                mComicAdapter.setList(chapterData.image!!, mBookData)
                setReadIndexData(chapterData)
                // Posted so the label reads the first child after the new items are laid out.
                comic_recyclerview.post(Runnable {
                    setReadMessage(comic_recyclerview)
                })
                hideLoadDialog()
                Logger.i("comicread","设置章节缓存数据---chapterId--"+chapterId+"---now_chapterId--"+now_chapterId+"----"+chapterData.image!!.toString())
            }
        }
        if (mShowMessage != "") {
            ToastUtils.showMessage(mActivity, mShowMessage)
        }
        if (dataType == 1) {
            comic_recyclerview.refreshComplete()
        } else if (dataType == 2) {
            comic_recyclerview.loadMoreComplete()
        }
    }

    //实时获取阅读页数和章节
    private fun setReadMessage(Recycler: RecyclerView) {
        //获取线性布局管理器
        val layoutManager = Recycler.layoutManager as LinearLayoutManager

        //得到第一个可见项的位置
        val child = Recycler.getChildAt(0)
        if (child != null) {
            val ptain = layoutManager.getPosition(child)
            val bean = mReadShowData[ptain]
            Logger.e("TAG", "setReadMessage: $bean")
            if (bean != null) {
                now_chapterId = bean.chapterId
                // The seek bar max is the last chapter index, so progress equals the chapter
                // index.
                comic_seekBar.progress = now_chapterId
                val chapterName = mChapterData!![now_chapterId].name
                now_read_site = bean.pageIndex
                val chapterNum = bean.chapterNum
                comic_read_site.text = "$chapterName - $now_read_site/$chapterNum"
                Logger.i("comicread","设置阅读位置信息----now_chapterId---" + now_chapterId + "----" + ptain.toString()+"----"+mReadShowData.size.toString()+"----"+bean.toString())
            }
            // Hour and minute are joined without padding, so 9 and 5 give "9:5".
            val ca = Calendar.getInstance()//得到一个Calendar的实例
            tv_time.text = ca.get(Calendar.HOUR_OF_DAY).toString()+":"+ca.get(Calendar.MINUTE).toString()
        }
    }

    //替换成原图的一些url
    private fun replaceimgurl(listimg:List<String> ,comicreplacedurl:String,comic_replaceurl:String):List<String> {
        var listimg2 = listOf<String>()
        val pattern = Regex(comicreplacedurl)
        if (comicreplacedurl != "" && comic_replaceurl != "") {
            listimg2 = listimg.map { pattern.replace(it, comic_replaceurl) }
        }
        return listimg2.distinct()
    }

    //获取图片链接
    internal fun getReadImg(imattr:String,chapter_url: String, imgchapterRule: String, comicnextname:String, comicnexurl:String,comicreplacedurl:String,comic_replaceurl:String): List<String> {
        var readImg: MutableList<String> = ArrayList()
        val header = mWebRule!!.header!!
        val document: Document = WebDataUtils.setHttpHeader(chapter_url, header,imgchapterRule)
        val thumbImgElement = document.select(imgchapterRule)
        if (thumbImgElement.isNotEmpty()) {
            for (i in thumbImgElement.indices) {
                val Element = thumbImgElement[i]
                val imgUrl = Element.attr(imattr)
                if (imgUrl.isNotEmpty() || imgUrl != "") {
                    readImg.add(imgUrl)
                }
            }
        }
        // The next-link text must equal comicnextname. If it does, the next page is read
        // recursively and its images appended, until a page's link text differs. A relative href
        // such as "/c/2_2.html" gets the rule URL put in front.
        if (comicnexurl != "" && comicnextname != "") {
            val currentThisName = document.select(comicnexurl).text()
            val nextHref = document.select(comicnexurl).attr("href")
            var nextHrefUrl = nextHref
            if (!nextHref.contains("http")) nextHrefUrl = mWebRule!!.url + nextHref
            if (currentThisName == comicnextname) {
                val nextImgArray: List<String> = getReadImg(imattr,nextHrefUrl, imgchapterRule,comicnextname, comicnexurl,comicreplacedurl,comic_replaceurl)
                readImg = (readImg +(nextImgArray) ) as MutableList<String>
            }
            // Duplicates are removed on every return path, whether or not a replacement was
            // applied.
            return if (comicreplacedurl != "" && comic_replaceurl != "") {
                replaceimgurl(readImg,comicreplacedurl,comic_replaceurl)
            } else readImg.distinct()
        } else {
            if (comicreplacedurl != "" && comic_replaceurl != "") {
                return replaceimgurl(readImg,comicreplacedurl,comic_replaceurl)
            }
        }
        return readImg.distinct()
    }
    /**
     * 1、从数据库读取章节图片 有则直接显示
     * 2、没有则按网站规则从网络获取
     * 3、同时启动下载服务缓存当前章节
     */
    //根据章节Id 获取阅读内容
    internal fun getReadContent(chapterId: Int,toindex:Int = 0,topy:Int = 0) {
        var comic: ComicBean? = ComicBean()
        comic = try {
            SqlDataUtils.getComicImg(mChapterData!![chapterId].id.toInt())
        }catch (e:Exception){
            SqlDataUtils.getComicImg(mChapterData!![0].id.toInt())
        }
        val intent = Intent(mActivity, ComicDownloadService::class.java)
        try {
            intent.putExtra("chapterId", mChapterData!![now_chapterId].id)
        }catch (e:Exception){
            intent.putExtra("chapterId", mChapterData!![0].id)
        }
        intent.putExtra("downloadCount", 1)
        intent.putExtra("name", mComicData.name)
        intent.putExtra("web_id", mComicData.web_id)
        intent.putExtra("abc", "6663")
        startService(intent)
        //数据库中已有图片数据
        if (comic != null&&comic.image!!.size>0) {
            now_chapterId = chapterId
            Logger.i("comicread","获取阅读内容信息SqlDataUtils---now_chapterId--"+now_chapterId)
            setComicShowData(comic,toindex,topy)
            comic_recyclerview.loadMoreComplete()
            comic_recyclerview.refreshComplete()
            return
        } else {
            // An empty image fetch type counts as "xpath".
            if (mWebRule!!.chapter_get_typesimg=="xpath"||mWebRule!!.chapter_get_typesimg=="") {

                try {
                    var imgchapterRule = ""
                    var imattr = ""
                    val chaperoned = mWebRule!!.chaperoned
                    if (chaperoned!=null){
                        // The rule maps selector to attribute. If several entries exist, only the
                        // last pair iterated is used.
                        for ((key,value) in chaperoned.entries){
                            imgchapterRule = key
                            imattr = value
                        }
                    }
                    // Without a selector no fetch starts, and the loading dialog stays up.
                    if (imgchapterRule != "") {
                        Thread(ReadContentTask(this, toindex, topy, chapterId)).start()
                    }
                }catch (e:Exception){
                    runOnUiThread{
                        ToastUtils.showMessage(mActivity,"获取图片异常...")
                    }
                }
            } else if (mWebRule!!.chapter_get_typesimg == "javascript") {
                // Javascript sites load the chapter page in a WebView, and
                // ReadContentJsWebViewClient receives the loaded page.
                val mContext = this
                val url = mChapterData!![chapterId].chapter_url
                WebDataUtilsNew.getHttpDomByWebView(mContext, url, ReadContentJsWebViewClient(this, toindex, topy, chapterId))
            }
        }
    }

    //显示图片集合并写入缓存
    internal fun showImages(imgSrcList: List<String>,toindex:Int = 0,topy:Int = 0,chapterId:Int = 0) {
        now_chapterId = chapterId
        val comicBean = ComicBean()
        comicBean.image = imgSrcList
        Logger.i("comicread","获取阅读内容信息RClient----now_chapterId--"+now_chapterId)
        setComicShowData(comicBean,toindex,topy)
        // Pages are stored under the chapter's database id, so the next visit takes the database
        // path.
        addComicImgCache(imgSrcList, mChapterData!![chapterId])//本地缓存
        comic_recyclerview.loadMoreComplete()
        comic_recyclerview.refreshComplete()
        if (!mConfig.read_loading) {
            if (comicBean.image!!.size > 0) mConfig.read_loading = true
            else {
                findViewById<RelativeLayout>(R.id.no_message).visibility = View.VISIBLE
                GetDialog.commonConfirmPop(mActivity,"获取数据异常","获取数据失败，请更换其它站源!",object : GetDialog.OnClick{
                    override fun click(position: Int) {
                        if (position == 1){
                            changeSource()
                        }else{
                            finish()
                        }
                    }
                })
            }
        }
    }

    /**
     * Sets the chapter's own, previous and next indexes and stores it. At index 4 of 10 chapters
     * this gives szid 3 and xzid 5. At the last index 9, xzid is 10, the list size.
     */
    private fun setComicShowData(comic: ComicBean,toindex:Int = 0, topy:Int = 0) {
        comic.zid = now_chapterId
        // -1 before the first chapter, read as "first chapter reached" by setChapterCacheData.
        comic.szid = now_chapterId - 1
        comic.xzid = if (now_chapterId <= mChapterData!!.size - 1) now_chapterId + 1 else mChapterData!!.size - 1
        mComicListData!![now_chapterId] = comic
        mComicAdapter.setList(comic.image!!, mBookData)
        Logger.i("comicread","设置显示内容----now_chapterId--" + now_chapterId+"----"+comic.zid+"---"+comic.szid+"---"+comic.xzid)
        setReadMessage(comic_recyclerview)
        // A stored web mode re-applies web mode for each chapter shown: read_type is forced true,
        // and changeReadPage switches to the page and stores false again.
        if (!CatchUtils.getReadModel()) {//初始化加载原网页
            mConfig.read_type = true
            changeReadPage()
        }
        // Runs after setList, so map keys follow the adapter's new positions.
        setReadIndexData(comic)//更新阅读显示集合
        Logger.e("TAG", "toIndex: $toindex")
        // When a target page is given (1-based, as saved), readToSite hides the loading dialog
        // after scrolling to its position. The early return avoids hiding it before the scroll.
        if (toindex > 0) {
            // Converts the saved 1-based page into a 0-based position, e.g. 5 scrolls to position
            // 4 with offset topy.
            try { readToSite(toindex - 1,topy) }catch (e:Exception){ Logger.i("ComicReadActivity","滑动异常...") }
            return
        }
        hideLoadDialog()
    }

    /**
     * 预加载
     */
    private fun beganComicData(index: Int) {
        val getComic:ComicBean?
        getComic = SqlDataUtils.getComicImg(mChapterData!![index].id.toInt())
        if (getComic!=null) {
            if (getComic.image!!.size>0) {
                Logger.i("comicread","预加载SqlDataUtils----now_chapterId" + now_chapterId+"----index"+index+"----"+getComic.toString())
                getComic.zid = index
                getComic.szid = index - 1
                getComic.xzid =
                    if (index <= mChapterData!!.size - 1) index + 1 else mChapterData!!.size - 1
                mComicListData!![index] = getComic
                return
            }
        }
    }
    //漫画图片存入缓存
    private fun addComicImgCache(imgList:List<String>,chapter:Chapter) {
        for (i in imgList.indices){
            val data = ComicBean()
            data.mid = mComicData.id.toInt()
            data.zid = chapter.id.toInt()
            data.read_page = i
            data.comicPic = imgList[i]
            Logger.i("addComicImgCache","准备插入漫画图片缓存$data")
            SqlDataUtils.addComicImg(data)
        }
        SqlDataUtils.updateComicChapterState(chapter.id.toInt(), imgList.size.toString())
    }
    /**
     * Filled by setReadIndexData and cleared whenever a new adapter is installed.
     */
    private val mReadShowData:MutableMap<Int,ComicReadBean> = mutableMapOf()//阅读器显示数据匹配(键：滑动位置,值：ComicReadBean)
    /**
     * Appends after the current size, numbering pages from 1. With 10 keys already present and 3
     * images, it adds keys 10, 11 and 12 as pages 1, 2 and 3 of 3.
     */
    private fun setReadIndexData(data: ComicBean){
        val oldSize = mReadShowData.size
        for (NewPosition in data.image!!.indices){//解析当前加载好的图片链接
            Logger.i("11111111","图片信息： " + data.zid + "----" + NewPosition + "----" + oldSize)
            mReadShowData[NewPosition + oldSize] = ComicReadBean(data.zid,data.name,NewPosition + 1,data.image!!.size)
        }
    }
    /**
     * 退出阅读器时
     *
     */
    private fun addReadCecord() {
        mBookData.page_index = now_read_site
        mBookData.new_chapter = mChapterData!![now_chapterId].name
        mBookData.chapter_index = now_chapterId
        mBookData.book_read_type = 2
        SqlDataUtils.updateShelf(mBookData)
        SqlDataUtils.addReadHistory(mBookData)
        if (QUtils.user.isLogin){
            uploadData("read")
            // The "cases" upload is sent only when this comic is on the shelf.
            if (SqlDataUtils.selectBookIsNot2(mComicData.name,2,mComicData.web_id))
            uploadData("cases")
        }
    }

    /**
     * Sends the current chapter and page to the server. Both callbacks are empty, so a failure is
     * not reported.
     */
    fun uploadData(type:String){
        val mData: MutableMap<String, Any> = mutableMapOf()
        mData["type"] = type
        mData["web_id"] = mWebRule!!.id
        mData["comic_name"] = mComicData.name
        mData["comic_pic"] = mComicData.comicPic
        mData["chapter_url"] = mComicData.chapter_url
        mData["chapter_name"] = mChapterData!![now_chapterId].name
        mData["chapter_xid"] = now_chapterId
        mData["chapter_page"] = now_read_site
        RClient.getImpl(mActivity,false).getComicAdd(mData, object : ResponseCallBack<ComicBean> {
            override fun success(data: ComicBean?) {
            }

            override fun fail(msg: String?) {
            }
        })
    }
    // 滑动到指定下标
    private fun readToSite(num: Int,topy:Int) {
        Logger.e("TAG", "readToSite: "+num + "  "+topy)
        comic_recyclerview.postDelayed(Runnable {
            if (num > 0) {
                val layoutManager = comic_recyclerview.layoutManager as LinearLayoutManager
                layoutManager.scrollToPositionWithOffset(num, topy)
            }
        }, 500)
        comic_recyclerview.postDelayed(Runnable {
            hideLoadDialog()
            // The page reached is read back once the shown strip has been laid out.
            comic_recyclerview.post { setReadMessage(comic_recyclerview) }
        }, 1000)
    }
    /**
     * Returns true when the comic is already shelved. Otherwise it shows the add dialog and
     * returns false. Button 0 leaves without adding, with result 2005. Any other button saves the
     * current position to the shelf, notifies the shelf pages, uploads when logged in and
     * finishes.
     */
    private fun addToShelf():Boolean{
        //判断是否已在书架中
        if (SqlDataUtils.selectBookIsNot2(mComicData.name,2,mComicData.web_id)){
            return true
        }
        GetDialog.addShelfWindow(mActivity,mComicData.comicPic,object : GetDialog.OnClick{
            override fun click(position: Int) {
               if (position == 0){
                   setResult(2005)
                   finish()
               }else{
                   mBookData.new_chapter = mChapterData!![now_chapterId].name
                   mBookData.chapter_index = now_chapterId
                   mBookData.page_index = now_read_site
                   mBookData.book_read_type = 2
                   SqlDataUtils.addShelf(mBookData)
                   ToastUtils.showMessage(mActivity,"加入书架成功！")
                   // The shelf pages' handlers get 1000 and 3003 only if they are registered, so
                   // the shelf lists can refresh.
                   if (QUtils.handlers["shelf_book"] != null) {
                       (QUtils.handlers["shelf_book"] as Handler).sendEmptyMessage(1000)
                   }
                   QUtils.handlers["shelf_cartoon"]?.sendEmptyMessage(3003)
                   if (QUtils.user.isLogin){
                       addServiceShelf()
                   }
                   finish()
               }
            }
        })
        return false
    }
    /**
     * 上传书架信息到服务器
     */
    private fun addServiceShelf(){
        val mData: MutableMap<String, Any> = mutableMapOf()
        mData["type"] = "cases"
        mData["web_id"] = mComicData.web_id
        mData["book_name"] = mComicData.name
        mData["book_pic"] = mComicData.comicPic

        mData["chapter_url"] = mChapterData!![now_chapterId].chapter_url
        mData["chapter_name"] = mChapterData!![now_chapterId].name
        RClient.getImpl(mActivity,false).getBookAdd(mData, object : ResponseCallBack<Any> {
            override fun success(data: Any?) {
            }

            override fun fail(msg: String?) {
            }
        })
    }

    /**
     * Only RESULT_OK results are handled; cancelled screens change nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK){
            if(requestCode == 2001 || requestCode == 2002){
                // After login (2001), ads are dropped only if the user is now VIP. After the VIP
                // page (2002), they are dropped unconditionally. In both cases initData reloads
                // the book into a new adapter.
                mComicAdapter = ComicImgAdapter(mActivity, mBookData,null,clickAdapter)
                comic_recyclerview.setAdapter(mComicAdapter)
                mReadShowData.clear()
                if (QUtils.user.vip == 1||requestCode == 2002){
                    mComicAdapter.showAd = false
                }
                hideSetting()
                initData()
            }else if (requestCode == REQUEST_VIDEO){
                ToastUtils.showMessage(mActivity,"看视频完成~!")
                CatchUtils.lookAdTime(Date().time/1000)
                mComicAdapter = ComicImgAdapter(mActivity, mBookData,null,clickAdapter)
                mComicAdapter.showAd = false
                comic_recyclerview.adapter = mComicAdapter
                comic_layout_adv.visibility = View.GONE
                tv_cancel_ad.visibility = View.GONE
                hideSetting()
                initData()
            }else if(requestCode == REQUEST_UPDATE_CHAPTER){
                // A missing extra gives chapter 0. The chapter list is read again from the cache,
                // then that index is loaded into a new adapter.
                val intExtra = data!!.getIntExtra("chapter_index",0)
                Logger.i("bookRead", "获取到的下标：$intExtra")
                mComicData.read_xid = intExtra
                now_chapterId = intExtra
                showLoadDialog()
                val mCacheBean = SqlDataUtils.selectCacheByName2(mComicData.name, 2, mComicData.web_id)
                if (mCacheBean.id.toInt() != 0) {
                    if (mCacheBean.web_id == mBookData.web_id){
                        mChapterData = SqlDataUtils.selectChapterCacheList(mCacheBean.id.toInt())
                    }
                }
                Logger.e("TAG", "onActivityResult: $mChapterData")
                setChapterCacheData(3)
            }else if(requestCode == REQUEST_CHANGE_SOURCE){
                // Any button but 0 applies the change, and a returned web_id of 0 means no site
                // was chosen. The details page opens for the same name on the new site and this
                // reader finishes.
                GetDialog.commonConfirmPop(mActivity,"切换站源","切换站源将清空缓存！",object : GetDialog.OnClick{
                    override fun click(position: Int) {
                        if (position != 0){
                            if (data!!.getIntExtra("web_id",0)!= 0){
                                mChapterData!!.clear()
                                mComicAdapter.clear()
                                mBookData.chapter_list_url = ""
                                //重置数据
                                mChapterData?.clear()
                                mComicAdapter.clear()
                                ToastUtils.showMessage(mActivity,"更换到"+CatchUtils.getOneRule(data.getIntExtra("web_id",0),"comic").name)
                                //重新加载
                                val intent = Intent(mActivity, BookDetailsActivity::class.java)
                                intent.putExtra("name", mBookData.name)
                                intent.putExtra("web_id",data.getIntExtra("web_id",0))
                                intent.putExtra("type","comic")
                                startActivity(intent)
                                finish()
                            }
                        }
                    }
                })
            }
        }
    }

    /**
     * The position is saved after super.finish. Any exception, e.g. from an empty chapter list, is
     * dropped, so leaving always works.
     */
    override fun finish() {
        super.finish()
        try {
            addReadCecord()
        }catch (e:Exception){

        }
    }

    /**
     * After the page loads, images are taken with the rule's selector and attribute through
     * DownloadImages and shown with showImages for the chapter given here.
     */
    private inner class ReadContentWebViewClient(comicReadActivity: ComicReadActivity?,toindex:Int = 0,topy:Int = 0,now_chapter: Int) :WebViewClient() {
        private var myMActivity: WeakReference<ComicReadActivity>? = null
        private var now_chapter = now_chapter
        var toindex = toindex
        var topy = topy
        init {
            myMActivity = WeakReference(comicReadActivity)
        }
        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            // If the activity has been collected, the !! on the weak reference throws.
            myMActivity!!.get()!!.runOnUiThread {
                var imgchapterRule = ""
                var imattr = ""
                val downloadImages = WebDataUtilsNew.DownloadImages()

                val chaperoned = mWebRule!!.chaperoned
                if (chaperoned!=null){
                    for ((key,value) in chaperoned.entries){
                        imgchapterRule = key
                        imattr = value
                    }
                }
                if (imgchapterRule != "") {
                    downloadImages.getUrlImg(url,mWebRule!!,imgchapterRule, imattr,object : WebDataUtilsNew.DownloadImages.InterfaceWebData{
                        override fun webData(imgSrcList: MutableList<String>?) {
                            showImages(imgSrcList!!,toindex,topy,now_chapter)
                        }

                        override fun backComic() {
                        }
                    })
                }
            }
        }

        override fun onLoadResource(p0: WebView?, p1: String?) {
        }
    }

    // 获取章节图片
    private inner class ReadContentRunnable(
        comicReadActivity: ComicReadActivity?,
        imgchapterRule: String,
        Chid: Int,
        ArrAttr: String,
        toindex:Int = 0,
        topy:Int = 0) : Runnable {
        private var myMActivity: WeakReference<ComicReadActivity>? = null
        var imgchapterRule: String
        var ArrAttr: String
        var Chid = 0
        var toindex = 0
        var topy = 0
        override fun run() {
            // The next-link selector is set but the next name is empty, so getReadImg skips paging
            // and applies no replacement.
            val imgSrcList = getReadImg(ArrAttr,mChapterData!![Chid].chapter_url,imgchapterRule,"","kb0_hb1","","")
            myMActivity!!.get()!!.runOnUiThread {
                showImages(imgSrcList, toindex,topy,Chid)
            }
        }



        init {
            myMActivity = WeakReference(comicReadActivity)
            this.imgchapterRule = imgchapterRule
            this.ArrAttr = ArrAttr
            this.Chid = Chid
            this.toindex = toindex
            this.topy = topy
        }
    }

    // 获取漫画目录 Xpath
    private inner class BookDirXpathRunnable(comicReadActivity: ComicReadActivity?,isGetData:Boolean) : Runnable {
        private var myMActivity: WeakReference<ComicReadActivity>? = null
        var isGetData = false
        override fun run() {
            val chapterUrl = mWebRule!!.chapter_for_quote + mBookData.chapter_list_url
            val mBookCatalogue: MutableList<Chapter> = ArrayList()
            var document: Document? = null
            try {
                val Runconn = WebDataUtils.setHttpHeader(chapterUrl,mWebRule!!.header!!,mWebRule!!.chapter_for_name)
                document = WebDataUtils.getBookDirDocument(
                    Runconn,mWebRule!!.chapter_for_page_run,mWebRule!!.chapter_for_page,mWebRule!!.header
                )
            } catch (e: Exception) {
            }
            if (document != null) {
                val imgOffset = mWebRule!!.chapter_for_offset
                val chapterUrlElems: Elements = document.select(mWebRule!!.chapter_for_name)
                runOnUiThread {
                    // The last chapter_for_offset elements are dropped: with 25 matches and offset
                    // 2, indices 0–22 are read.
                    for (i in 0 until (chapterUrlElems.size - imgOffset)
                    ) {
                        val Catalogue = Chapter()
                        val ChapterName =
                            chapterUrlElems[i].ownText().replace(" ", "").replace("\n", "")
                        if (ChapterName.length > 0) {
                            Catalogue.name = ChapterName
                            Catalogue.bookId = mBookData.b_id
                            Catalogue.chapter_url = chapterUrlElems[i].attr("abs:href")
                            mBookCatalogue.add(Catalogue)
                        }
                    }
                    upDataChapterCatalogue(mBookCatalogue)
                    if (isGetData){
                        setChapterCacheData(0)
                    }
                }
            } else {
                runOnUiThread { ToastUtils.showMessage(mActivity,"获取目录失败...") }
            }
        } init {
            myMActivity = WeakReference(comicReadActivity)
            this.isGetData = isGetData
        }
    }
    /**
     * Replaces the chapter list. A non-empty list updates the seek bar, reuses or creates the
     * cached book row and writes every chapter with its new id. An empty list stores nothing.
     */
    private fun upDataChapterCatalogue(mBookCatalogueData:MutableList<Chapter>) {
        mChapterData = mBookCatalogueData
        //存入缓存
        if (mChapterData!!.size != 0) {
            //插入书籍缓存
            mBookData.cache_number = mChapterData!!.size
            // As on the cached path, the max is set before the progress, so a saved chapter past
            // the old max is not clamped to it, and the bar's callback ends on the saved chapter.
            val readXid = mComicData.read_xid
            comic_seekBar.max = mChapterData!!.size - 1
            comic_seekBar.progress = readXid
            val mCacheData = SqlDataUtils.selectCacheByName2(mBookData.name, 2, mBookData.web_id)
            if (mCacheData.id.toInt() != 0) {
                mBookData.cache_id = mCacheData.id.toInt()
            } else {
                val id = SqlDataUtils.addCacheBook(mBookData)
                mBookData.cache_id = id.toInt()
            }
            mComicData.id = mBookData.cache_id.toLong()
            //存入当前所有章节到缓存表
            addCacheChapter(mBookData.cache_id)
        }
    }

    // 获取漫画目录 Javascript
    private inner class BookDirJavascriptRunnable(
        comicReadActivity: ComicReadActivity?,
        myHandler: Handler?,
        isGetData:Boolean) : Runnable {
        private var mChapterRule = ""
        private var myMActivity: WeakReference<ComicReadActivity>? = null
        var myHandler:Handler? = null
        var isGetData = false
        override fun run() {
            val mChapterRule = mWebRule!!.chapter_for_rules
            var Rules = arrayOf<String>()
            if (mChapterRule.contains("</split>")) {
                Rules = mChapterRule.split("</split>".toRegex()).toTypedArray()
                // An empty list URL falls back to the rule URL plus the book URL.
                this.mChapterRule =  if (mBookData.chapter_list_url == "") {
                    mChapterRule.replace("{url}", mWebRule!!.url + mBookData.bookUrl)
                        .replace("</split>", "")
                } else {
                    mChapterRule.replace("{url}", mBookData.chapter_list_url)
                        .replace("</split>", "")
                }
            }
            if (Rules.isNotEmpty() &&Rules.size > 1) {
                // With no handler, the chapter list is cleared and nothing loads.
                if (myHandler == null) {
                    mChapterData!!.clear()
                    return
                }
                WebDataUtilsNew.getHttpDomByWebView(
                    myMActivity!!.get(),
                    Rules[0],
                    object : WebViewClient() {
                        override fun onPageFinished(view: WebView, url: String) {
                            super.onPageFinished(view, url)
                            //二次加载
                            myHandler!!.postDelayed({
                                runOnUiThread(
                                    Runnable {
                                        WebDataUtilsNew.getHttpDomByWebView(
                                            myMActivity!!.get(),
                                            this@BookDirJavascriptRunnable.mChapterRule,
                                            object :
                                                WebViewClient() {
                                                override fun onPageFinished(viewText:
                                                                            WebView,
                                                                            urlT:
                                                                            String) {
                                                    // The page's matching elements are passed to
                                                    // window.java_obj.showSource wrapped in <head>. The
                                                    // returned string is parsed as a map of maps.
                                                    // Invalid JSON shows "无数据", and the list is cleared
                                                    // only after a successful parse.
                                                    viewText.evaluateJavascript("javascript:window.java_obj.showSource" +
                                                            "('<head>'+document.getElementsByTagName('" + mWebRule!!.chapter_for_name + "')+'</head>');"
                                                    ) { value: String ->
                                                        if (!value.isEmpty() || value.isNotEmpty()) {
                                                            try {
                                                                val jsonData: Map<String, Map<String, String>> = Gson().fromJson(
                                                                    value,
                                                                    object :
                                                                        TypeToken<Map<String, Map<String, String>>>() {}.type
                                                                )
                                                                mChapterData!!.clear()
                                                                addBookcatalogue(jsonData,isGetData)
                                                            } catch (e: JsonSyntaxException) {
                                                                addBookcatalogue(null,isGetData)
                                                            }
                                                        }
                                                    }
                                                }
                                            })
                                    })
                            }, 500)
                        }
                    })
            } else {
                WebDataUtilsNew.getHttpDomByWebView(
                    myMActivity!!.get(),
                    mChapterRule,
                    object : WebViewClient() {
                        override fun onPageFinished(urlT:
                                                    WebView,
                                                    url:
                                                    String) {
                            super.onPageFinished(urlT, url)
                            urlT.evaluateJavascript("javascript:window.java_obj.showSource" +
                                    "('<head>'+document.getElementsByTagName('" + mWebRule!!.chapter_for_name + "')+'</head>');"
                            ) { value: String ->
                                if (value.isNotEmpty() || value.isNotEmpty()) {
                                    try {
                                        val jsonData: Map<String, Map<String, String>> = Gson().fromJson(
                                            value,
                                            object :
                                                TypeToken<Map<String, Map<String, String>>>() {}.type
                                        )
                                        mChapterData!!.clear()
                                        addBookcatalogue(jsonData,isGetData)
                                    } catch (e: JsonSyntaxException) {
                                        addBookcatalogue(null,isGetData)
                                    }
                                }
                            }
                        }
                    })
            }
        }

        init {
            myMActivity = WeakReference(comicReadActivity)
            this.myHandler = myHandler
            this.isGetData = isGetData
        }
    }
    //根据参数添加目录
    private fun addBookcatalogue(jsonData: Map<String, Map<String, String>>?,isGetData: Boolean = true) {
        runOnUiThread {
            if (jsonData != null) {
                for ((_, value) in jsonData) {
                    val entry = value.entries
                    val bookCatalogueBean = Chapter()
                    for ((key, value1) in entry) {
                        if (key == "title") {
                            // "&amp;" is decoded last, so "&amp;lt;" becomes "&lt;" and not "<".
                            bookCatalogueBean.name =  value1
                                .replace("&gt;", ">")
                                .replace("&lt;", "<")
                                .replace("&quot;", "\"")
                                .replace("&amp;", "&")
                                .replace("&nbsp;", " ")
                                .replace("<br>", "")
                        }
                        if (key == "link") {
                            bookCatalogueBean.chapter_url =  value1
                        }
                    }
                    mChapterData!!.add(bookCatalogueBean)
                }
                upDataChapterCatalogue(mChapterData!!)
                if (isGetData){
                    setChapterCacheData(0)
                }
            } else {
                hideLoadDialog()
                ToastUtils.showMessage(mActivity,"无数据")
            }
        }
    }
}
