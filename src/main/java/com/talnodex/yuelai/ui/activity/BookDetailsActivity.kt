/*
 * Shows the details page of one book or comic, chosen by the name, web_id and type extras of the
 * launching intent, and lets the user shelve it, read it, open its chapter list or switch its
 * source site. onCreate wires the views, then initData opens a loading dialog, starts a background
 * DetailsDataRunnable for the current site rule and requests recommendations. The public
 * setShowData closes that dialog and draws mBook into the views. mBook is the state every path
 * shares: the intent, a recommendation tap, a source change and the fetch all write to it. Every
 * button does nothing until mBook.chapter_list_url is non-empty.
 */
package com.talnodex.yuelai.ui.activity

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.View
import android.widget.AdapterView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.talnodex.yuelai.R
import com.talnodex.yuelai.bean.BaseBean
import com.talnodex.yuelai.bean.BookBean
import com.talnodex.yuelai.bean.WebsiteRuleBean
import com.talnodex.yuelai.comic.ui.ComicReadActivity
import com.talnodex.yuelai.net.RClient
import com.talnodex.yuelai.net.ResponseCallBack
import com.talnodex.yuelai.other.GlideRoundedCornersTransform
import com.talnodex.yuelai.read.ui.BookReadActivity
import com.talnodex.yuelai.ui.adapter.BookShowAdapter
import com.talnodex.yuelai.ui.base.BaseActivity
import com.talnodex.yuelai.ui.view.AutoTextView
import com.talnodex.yuelai.ui.view.CustomDialog
import com.talnodex.yuelai.ui.view.GetDialog
import com.talnodex.yuelai.ui.view.HeaderImageView
import com.talnodex.yuelai.ui.view.MyGridView
import com.talnodex.yuelai.utils.CatchUtils
import com.talnodex.yuelai.utils.FontUtils
import com.talnodex.yuelai.utils.Logger
import com.talnodex.yuelai.utils.QUtils
import com.talnodex.yuelai.utils.ScreenSizeUtils
import com.talnodex.yuelai.utils.ShareUtil
import com.talnodex.yuelai.utils.SjmUIUtils
import com.talnodex.yuelai.utils.SqlDataUtils
import com.talnodex.yuelai.utils.StatusBarUtil
import com.talnodex.yuelai.utils.ToastUtils
import com.talnodex.yuelai.utils.ViewUtils
import com.sjm.sjmsdk.ad.SjmAdError
import com.sjm.sjmsdk.ad.SjmInterstitialAd
import com.sjm.sjmsdk.ad.SjmInterstitialAdListener
import com.sjm.sjmsdk.ad.SjmNativeExpressAd
import com.sjm.sjmsdk.ad.SjmNativeExpressAdListener
import com.sjm.sjmsdk.ad.SjmSize

import java.io.Serializable
import java.util.Date
import java.util.HashMap

class BookDetailsActivity : BaseActivity() {
    /**
     * Recommendations in grid order, so a tapped grid position indexes straight into this list.
     * Each getRecoList call first resets it to an empty list, then replaces it with the server's
     * list on success.
     */
    private var likeBookDataBean: List<BookBean>? = null
    private lateinit var likeAdapter: BookShowAdapter
  /**
   * Keeps loadChaPin from starting a second interstitial while one is loading or on screen. It is
   * cleared again on error or close, so a later call may load a new ad.
   */
  var  isload = false
    /**
     * Assigned only in loadChaPin; reading it before that call throws
     * UninitializedPropertyAccessException.
     */
    lateinit var sjmInterstitialAd: SjmInterstitialAd
    /**
     * Hands BaseActivity the top_view_state view from this layout.
     */
    override fun getStateView(): View =
        findViewById(R.id.top_view_state)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.book_details_activity)
        initView()
        // initView calls finish when web_id is 0, and this return keeps initData from fetching
        // with that missing id.
        if (isFinishing) return
        initData()
        // Each ad runs only when its QUtils flag equals "on" exactly; any other value, including a
        // missing one, skips it.
        if (QUtils.getadvertisement("detailsballadv") == "on"){
            loadChaPin()

        }
        if (QUtils.getadvertisement("detailabanneradv") == "on"){
            loadExpress()

        }

    }
    private fun loadChaPin() {
        if (isload) {
            return
        }
        isload = true
        // The ad is shown from onSjmAdLoaded, so the interstitial appears as soon as loading
        // finishes, without waiting for any user action.
        sjmInterstitialAd = SjmInterstitialAd(mActivity, "YOUR_INTERSTITIAL_AD_ID", object : SjmInterstitialAdListener {
            override fun onSjmAdLoaded() {
                sjmInterstitialAd.showAd(mActivity)
            }

            override fun onSjmAdError(p0: SjmAdError?) {
                isload = false

            }

            override fun onSjmAdClosed() {
                isload = false
            }

            override fun onSjmAdClicked() {
            }

            override fun onSjmAdShow() {
            }

        })
        sjmInterstitialAd.loadAd()
    }
    private fun loadExpress() {
        // On error or close the list_adContainer is hidden, so no blank space stays where the
        // banner would sit.
        val sjmNativeExpressAd = SjmNativeExpressAd(mActivity, "YOUR_NATIVE_EXPRESS_AD_ID", object : SjmNativeExpressAdListener {
            override fun onSjmAdLoaded() {
            }

            override fun onSjmAdError(p0: SjmAdError?) {
                 val frameLayout = findViewById<FrameLayout>(R.id.list_adContainer)
                frameLayout.visibility = View.GONE
            }

            override fun onSjmAdClosed() {
                 val frameLayout = findViewById<FrameLayout>(R.id.list_adContainer)
                frameLayout.visibility = View.GONE
            }

            override fun onSjmAdClicked() {
            }

            override fun onSjmAdShow() {
            }
        }, findViewById(R.id.list_adContainer))
        // Removes any views left in the container before the new load, so ads do not pile up
        // there.
        findViewById<FrameLayout>(R.id.list_adContainer).removeAllViews()
        // The ad width is the screen width in dp.
        sjmNativeExpressAd.setSize(SjmSize(SjmUIUtils.getScreenWidthDp(mActivity).toInt(), 0))
        sjmNativeExpressAd.loadAd()
    }
    private fun initView() {
        findViewById<View>(R.id.tv_break).setOnClickListener(MyClick())
        findViewById<View>(R.id.tv_share).setOnClickListener(MyClick())
        findViewById<View>(R.id.tv_bookContent).setOnClickListener(MyClick())
        findViewById<View>(R.id.iv_contentMore).setOnClickListener(MyClick())
        findViewById<View>(R.id.add_shelf).setOnClickListener(MyClick())
        findViewById<View>(R.id.continue_read).setOnClickListener(MyClick())
        findViewById<View>(R.id.more_source).setOnClickListener(MyClick())
        findViewById<View>(R.id.tv_hint_3).setOnClickListener(MyClick())
        var book_name = findViewById<TextView>(R.id.book_name)
        FontUtils.setTextBold(book_name)
        // LAYOUT_STABLE with LAYOUT_FULLSCREEN lets the content draw under the status bar. That is
        // why the top bar starts transparent and the scroll listener below switches its
        // background.
        var decorView = window.decorView
        decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY

        val name = intent.getStringExtra("name")
        // The "name" extra is required; the !! throws if it is absent.
        mBook.name = name!!
        mBook.web_id = intent.getIntExtra("web_id", 0)
        // The string template turns a missing extra into the text "null". That matches neither
        // branch below, so book_read_type keeps its default and later mType checks all fall
        // through.
        mType = "${intent.getStringExtra("type")}"

        // book_read_type is 1 for books and 2 for comics. With name and web_id it forms the key of
        // the SqlDataUtils cache and shelf lookups in setShowData.
        if (mType == "book") {
            mBook.book_read_type = 1
            findViewById<TextView>(R.id.tv_hint_3).visibility = View.VISIBLE
        } else if (mType == "comic") {
            mBook.book_read_type = 2

            findViewById<TextView>(R.id.tv_hint_3).visibility = View.VISIBLE
        }

        // 0 is the getIntExtra default, so this also catches a launch without a web_id extra.
        if (mBook.web_id == 0) {
            ToastUtils.showMessage(mActivity, "获取详情数据信息异常")
            finish()
            return
        }

        FontUtils.setTextBold(findViewById(R.id.book_name))
        FontUtils.setTextBold(findViewById(R.id.tv_hint_1))
        FontUtils.setTextBold(findViewById(R.id.tv_hint_2))
        FontUtils.setTextBold(findViewById(R.id.tv_hint_3))
        FontUtils.setTextBold(findViewById(R.id.tv_hint_4))
        val scrollView = findViewById<ScrollView>(R.id.scrollView)
        scrollView.setOnScrollChangeListener(object : View.OnScrollChangeListener {
            override fun onScrollChange(v: View, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
                // 滚动超过50时显示顶部栏背景和标题，否则恢复透明
                if (scrollY > 50) {
                    findViewById<ConstraintLayout>(R.id.top_menu_layout).setBackgroundColor(getColor(R.color.menu_color))
                    StatusBarUtil.StatusBarLightMode(mActivity)

                    findViewById<TextView>(R.id.content_title).visibility =View.VISIBLE
                } else {
                    findViewById<ConstraintLayout>(R.id.top_menu_layout).setBackgroundColor(getColor(R.color.transparent))
                    StatusBarUtil.setFullScreen(mActivity, 0)
                    findViewById<TextView>(R.id.content_title).visibility =View.GONE

                }

            }
        })
        val maxline_content = findViewById<MyGridView>(R.id.gr_layout)
        maxline_content.setOnItemClickListener(object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {

                Logger.i("detailsActivity", "当前点击" + position)
                // Tapping a recommendation reloads this same screen in place. Only name and web_id
                // change, the new description is measured anew and shown folded as on opening, and
                // initData refetches both the details and the recommendations.
                val bookBean = likeBookDataBean!![position]
                mBook.name = bookBean.name
                mBook.web_id = bookBean.web_id
                lineCountContent = 0
                isContentShow = false
                initData()
            }


        })


    }

    protected override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * Draws mBook into the page and syncs the local database. It assumes mBook has already been
     * filled for the current web_id and mType.
     */
    fun setShowData() {
        // If a cached row for this name and type belongs to another site, it is deleted. For
        // example, a cached row with web_id 3 is removed while web_id is 5; a row with web_id 0 or
        // 5 is kept.
        val bean = SqlDataUtils.selectCacheByName2(mBook.name, mBook.book_read_type, mBook.web_id)
        if (bean.web_id != 0 && bean.web_id != mBook.web_id) {
            SqlDataUtils.deleteCacheBook(bean.id.toInt())
        }
        bean.web_id = mBook.web_id
        bean.name = mBook.name
        // Writes the freshly fetched fields of mBook to its shelf row.
        SqlDataUtils.updateShelfById(mBook)

        // Closes the loading dialog opened by getDetailsData, if one is still shown.
        customDialog?.dismiss()

        // Comic covers may need the site rule's header, decryption and CDN settings, so they go
        // through HeaderImageView. Book covers are loaded directly with 10f rounded corners.
        if (mType == "comic") {
            ViewUtils.setImageBgVague(findViewById(R.id.iv_bg), mBook.book_img)
            val iv_bookImg = findViewById<HeaderImageView>(R.id.iv_book_img)
            val website_rule = CatchUtils.getOneRule(mBook.web_id, "comic")
            iv_bookImg.setUrl(mBook.book_img)
            iv_bookImg.setHeader(website_rule.header)
            iv_bookImg.setDecryption(website_rule.decryption)
            iv_bookImg.setCdn(website_rule.cdn_acceleration)
            iv_bookImg.setError(R.mipmap.comic_load_bg)
            iv_bookImg.setPlaceholder(R.mipmap.comic_load_bg)
            iv_bookImg.onLoad()
        } else {
            QUtils.loadImage(findViewById(R.id.iv_book_img), mBook.book_img, GlideRoundedCornersTransform(mActivity, 10f, GlideRoundedCornersTransform.CornerType.ALL)!!)
        }

        // An empty chapter_list_url means there is nothing to read from this site. Dialog position
        // 1 opens the source list; any other choice closes the page.
        if ("" == mBook.chapter_list_url) {
            GetDialog.commonConfirmPop(mActivity, "获取数据异常", "获取数据失败，请更换其它站源!", object : GetDialog.OnClick {
                override fun click(position: Int) {
                    if (position == 1) {
                        changeSource()
                    } else {
                        finish()
                    }
                }
            })
        }
        findViewById<TextView>(R.id.book_name).text = mBook.name
        findViewById<TextView>(R.id.content_title).text = mBook.name
        findViewById<TextView>(R.id.book_author).text = mBook.author
        // An empty state string falls back to a fixed default label.
        findViewById<TextView>(R.id.book_state).text =
            if ("" == mBook.book_state) "连载中" else mBook.book_state
        findViewById<TextView>(R.id.book_classify).text = mBook.classify
        findViewById<AutoTextView>(R.id.tv_bookContent).text = mBook.describe
        findViewById<TextView>(R.id.book_source).text = mBook.book_source
        findViewById<TextView>(R.id.new_chapter).text = mBook.new_chapter.toString()

        // Sets the shelf button to its "already added" or "add" look, using the same name, type
        // and web_id key as above.
        if (SqlDataUtils.selectBookIsNot2(mBook.name, mBook.book_read_type, mBook.web_id)) {
            findViewById<TextView>(R.id.add_shelf).text = "已加入"
            findViewById<TextView>(R.id.add_shelf).setCompoundDrawablesWithIntrinsicBounds(getDrawable(R.mipmap.detail_btn_icon_bookshelf),null,null,null)
            findViewById<TextView>(R.id.add_shelf).setTextColor(getColor(R.color.color_99))
        } else {
            findViewById<TextView>(R.id.add_shelf).text = "加入书架"
            findViewById<TextView>(R.id.add_shelf).setTextColor(getColor(R.color.black))

            findViewById<TextView>(R.id.add_shelf).setCompoundDrawablesWithIntrinsicBounds(getDrawable(R.mipmap.detail_btn_icon_join),null,null,null)
        }
        // On the first call after loading, isContentShow is false, so the description is shown
        // folded to two lines.
        setContentText()

        val adTime = CatchUtils.getAdTime()
        val l = Date().time / 1000

    }


    private fun initData() {
        // The two requests run independently; their results may arrive in either order.
        getDetailsData(mBook.web_id)
        getRecoList()
    }

    private var customDialog: CustomDialog? = null

    /**
     * Any earlier dialog is dismissed and replaced, so repeated calls from a recommendation tap or
     * a source change leave only one loading dialog.
     */
    private fun getDetailsData(web_id: Int) {
        if (customDialog != null) {
            customDialog!!.dismiss()
            customDialog = null
        }
        customDialog = CustomDialog(mActivity)
        customDialog!!.show()
        // If mType is neither "book" nor "comic", website_rule stays null and the !! throws inside
        // this try, so no fetch thread starts: the loading dialog closes and a toast says so.
        try {
            var website_rule: WebsiteRuleBean? = null
            if (mType == "book") {
                website_rule = CatchUtils.getOneRule(web_id, "book") as WebsiteRuleBean
            } else if (mType == "comic") {
                website_rule = CatchUtils.getOneRule(web_id, "comic") as WebsiteRuleBean
            }

            // web_url and book_source are set before the thread starts, so the runnable and the
            // later render see the chosen site.
            mBook.web_url = website_rule!!.url
            mBook.book_source = website_rule.name

            // The details are fetched on a new plain thread, not on the main thread.
            Thread(DetailsDataRunnable(this, website_rule)).start()
        } catch (e: Exception) {
            customDialog?.dismiss()
            ToastUtils.showMessage(mActivity, "获取详情数据信息异常")

        }

    }

    /**
     * Books request 8 items in 4 columns and comics request 6 items in 3 columns, which gives two
     * full rows in each case. Any other mType sends no request, and the list stays empty.
     */
    private fun getRecoList() {
        likeBookDataBean = ArrayList()
        val map: MutableMap<String, Any> = HashMap()
        if (mType == "book") {
            findViewById<MyGridView>(R.id.gr_layout).numColumns = 4
            map["size"] = 8
            RClient.getImpl(mActivity, false).getBookReco(map, object : ResponseCallBack<BaseBean<BookBean?>?> {

                override fun success(resultBean: BaseBean<BookBean?>?) {
                    Logger.i("bookDetailsActivity", "推荐数据：$resultBean")
                    // The !! throws if the callback passes a null result.
                    likeBookDataBean = resultBean!!.list
                    setRecoData()
                }

                override fun fail(msg: String) {
                    Logger.i("bookDetailsActivity", "保存异常：$msg")
                    findViewById<TextView>(R.id.no_message).visibility = View.GONE
                }
            })
        } else if (mType == "comic") {
            findViewById<MyGridView>(R.id.gr_layout).numColumns = 3
            map["size"] = 6
            RClient.getImpl(mActivity, false).getComicReco(map, object : ResponseCallBack<BaseBean<BookBean?>?> {

                override fun success(resultBean: BaseBean<BookBean?>?) {
                    Logger.i("bookDetailsActivity", "推荐数据：$resultBean")
                    likeBookDataBean = resultBean!!.list
                    setRecoData()
                }

                override fun fail(msg: String) {
                    Logger.i("bookDetailsActivity", "保存异常：$msg")
                    findViewById<TextView>(R.id.no_message).visibility = View.GONE
                }
            })
        }
    }

    fun setRecoData() {
        // A new adapter is built on each success, so the grid always shows the latest list.
        likeAdapter = BookShowAdapter(mActivity, likeBookDataBean)
        findViewById<MyGridView>(R.id.gr_layout).adapter = likeAdapter
        findViewById<TextView>(R.id.no_message).visibility = View.GONE
    }

    /**
     * While chapter_list_url is empty, every button returns here, including back and share.
     */
    override fun click(v: View?, arg: Int) {
        if ("" == mBook.chapter_list_url) {
            return
        }
        var intent: Intent
        when (v!!.id) {
            R.id.add_shelf -> {
                // new_chapter is cleared before the book is saved. addShelf returns 1 when it adds
                // the book and 0 when the book is already there; any other value shows no toast.
                mBook.new_chapter = ""
                val add = SqlDataUtils.addShelf(mBook)
                if (add == 1) {
                    ToastUtils.showMessage(mActivity, "添加书架成功！")
                    findViewById<TextView>(R.id.add_shelf).text = "已加入"
                    findViewById<TextView>(R.id.add_shelf).setTextColor(getColor(R.color.color_99))

                    findViewById<TextView>(R.id.add_shelf).setCompoundDrawablesWithIntrinsicBounds(getDrawable(R.mipmap.detail_btn_icon_bookshelf),null,null,null)
                    // The shelf pages are refreshed only if they have registered their Handlers under
                    // "shelf_book" and "shelf_cartoon".
                    if (null != QUtils.getHandlers().get("shelf_book")) {
                        val handler =
                            QUtils.getHandlers().get("shelf_book") as Handler
                        // 1000 and 3003 are the message codes the shelf handlers receive.
                        // shelf_cartoon is checked with a safe call, so a missing handler is
                        // skipped.
                        handler.sendEmptyMessage(1000)
                    }
                    QUtils.handlers["shelf_cartoon"]?.sendEmptyMessage(3003)
                } else if (add == 0) {
                    ToastUtils.showMessage(mActivity, "已在书架中！")
                }
                // A logged-in user's shelf is also sent to the server, whether or not the local
                // add succeeded.
                if (QUtils.getUser().isLogin) {
                    addServiceShelf()
                }
            }

            R.id.continue_read -> {
                var intent: Intent?=null
                if (mType == "book") {
                    intent =  Intent(mActivity, BookReadActivity::class.java)
                    // Books are passed under "book" to BookReadActivity and comics under "comic"
                    // to ComicReadActivity, as a Serializable BookBean.
                    intent.putExtra("book", mBook as Serializable)
                } else if (mType == "comic") {
                    intent = Intent(mActivity, ComicReadActivity::class.java)
                    intent.putExtra("comic", mBook as Serializable)
                }
                Logger.i("details_activity", mBook.toString())

                startActivity(intent)
            }

            // Tapping either the description or its arrow toggles between folded and expanded.
            R.id.iv_contentMore, R.id.tv_bookContent -> setContentText()
            R.id.more_source -> changeSource()
            R.id.tv_break -> finish()
            R.id.tv_share -> ShareUtil.shareText(mActivity, QUtils.getInitBean()!!.shareText, QUtils.getInitBean()!!.shareUrl)

            R.id.tv_hint_3 -> {
                // The chapter list gets the same type and the whole BookBean, so it can resolve
                // the site rule itself.
                intent = Intent(mActivity, ChapterDirActivity::class.java)
                intent.putExtra("type", mType)
                intent.putExtra("data", mBook as Serializable)
                startActivity(intent)
            }
            else -> {}
        }
    }

    fun changeSource() {
        val intent = Intent(mActivity, WebsiteListActivity::class.java)
        intent.putExtra("bookName", mBook.name)
        intent.putExtra("web_id", mBook.web_id)
        intent.putExtra("type", mType)
        // The result comes back in onActivityResult under SOURCE_CODE.
        startActivityForResult(intent, SOURCE_CODE)
        overridePendingTransition(R.anim.chapter_in, R.anim.chapter_out)
    }


    /**
     * Builds the request fields for the server shelf. Comics use comic_name and comic_pic and
     * books use book_name and book_pic; chapter_name is always sent empty. An empty name sends
     * nothing.
     */
    private fun addServiceShelf() {
        if (mBook.name == "") {
            return
        }
        val map: MutableMap<String, Any?> = HashMap()
        map["type"] = "cases"
        map["web_id"] = mBook.web_id
        map["chapter_url"] = mBook.chapter_list_url
        map["chapter_name"] = ""
        if (mType == "comic") {
            map["comic_name"] = mBook.name
            map["comic_pic"] = mBook.book_img
            RClient.getImpl(mActivity, false)
                .getComicAdd(map, ComicShelfCallBack())
        } else {
            map["book_name"] = mBook.name
            map["book_pic"] = mBook.book_img
            RClient.getImpl(mActivity, false)
                .getBookAdd(map, BookShelfCallBack())
        }
    }

    /**
     * When true, the next setContentText call expands the description; when false, it folds it.
     * Each call flips the flag.
     */
    private var isContentShow = false
    /**
     * 0 means "not measured yet". A recommendation tap resets it to 0 so the new description is
     * measured.
     */
    private var lineCountContent = 0

    private fun setContentText() {
        if (mBook == null) return
        // An empty description leaves the text, the arrow and the flag untouched.
        if (TextUtils.isEmpty(mBook.describe)) return

        // 获取行数，每本书只获取一次，作为是否折叠的判断，如果少于两行，则不显示折叠按钮
        if (lineCountContent == 0) lineCountContent =
            QUtils.getTextViewLines(findViewById<TextView>(R.id.tv_bookContent), ScreenSizeUtils.getInstance(mActivity).screenWidth - QUtils.dip2px(mActivity, 32f))
        // Under two lines there is nothing to fold, so the arrow is hidden and the text cannot be
        // tapped. For example, a one-line description keeps minLines and maxLines at 2 and stays
        // disabled.
        if (lineCountContent < 2) {
            findViewById<AutoTextView>(R.id.tv_bookContent).isFocusable = false
            findViewById<ImageView>(R.id.iv_contentMore).visibility = View.GONE
            findViewById<AutoTextView>(R.id.tv_bookContent).isEnabled = false
        } else {
            findViewById<ImageView>(R.id.iv_contentMore).visibility = View.VISIBLE
            findViewById<AutoTextView>(R.id.tv_bookContent).isFocusable = true
            findViewById<AutoTextView>(R.id.tv_bookContent).isEnabled = true
        }
        // Worked example: a 6-line description is shown folded at 2 lines with a 70dp emptyWidth,
        // and the flag becomes true. The next tap sets min and max lines to 6 with an emptyWidth
        // of 0, and the flag becomes false.
        if (isContentShow) {
            findViewById<AutoTextView>(R.id.tv_bookContent).maxLines = lineCountContent
            findViewById<AutoTextView>(R.id.tv_bookContent).minLines = lineCountContent
            findViewById<AutoTextView>(R.id.tv_bookContent).emptyWidth = QUtils.dip2px(mActivity, 0f)
            isContentShow = !isContentShow
            findViewById<ImageView>(R.id.iv_contentMore).setBackgroundResource(R.mipmap.icon_down_shown)
        } else {
            findViewById<AutoTextView>(R.id.tv_bookContent).maxLines = 2
            findViewById<AutoTextView>(R.id.tv_bookContent).minLines = 2
            findViewById<AutoTextView>(R.id.tv_bookContent).emptyWidth = QUtils.dip2px(mActivity, 70f)
            isContentShow = !isContentShow
            findViewById<ImageView>(R.id.iv_contentMore).setBackgroundResource(R.mipmap.icon_down_no_shown)
        }
        // The description is set both as plain text and through setAutoText, so AutoTextView
        // applies its own layout to the same string.
        findViewById<AutoTextView>(R.id.tv_bookContent).setText(mBook.describe)
        findViewById<AutoTextView>(R.id.tv_bookContent).setAutoText(mBook.describe)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)


        // Only results from the source list opened by changeSource are handled here.
        if (requestCode == SOURCE_CODE) {
            if (resultCode == RESULT_OK) {
                // A confirmed switch takes effect only when the dialog returns a position other
                // than 0.
                GetDialog.commonConfirmPop(
                    mActivity, "切换站源", "切换站源将清空缓存！",
                    object : GetDialog.OnClick {
                        override fun click(pos: Int) {
                            if (pos == 0) {
                                return
                            }
                            // A returned web_id of 0 or a missing one keeps the current site.
                            if (data!!.getIntExtra("web_id", 0) != 0) {
                                mBook.web_id = data.getIntExtra("web_id", 0)
                            }
                            // Clearing chapter_list_url blocks every button in click until the new
                            // fetch fills it.
                            mBook.chapter_list_url = ""
                            getDetailsData(mBook.web_id)
                        }
                    })
            } else {
                // Any result other than RESULT_OK redraws the page from the current mBook without
                // fetching again.
                setShowData()
            }
        }
    }

    companion object {
        /**
         * Request code that links changeSource to its result in onActivityResult.
         */
        private const val SOURCE_CODE = 101
    }


    /**
     * Shared book state, written by the intent, recommendation taps, the details fetch and source
     * changes, and read by every view and action on this page.
     */
    var mBook = BookBean()
    /**
     * Either "book" or "comic" from the intent. Every branch checks these two exact values.
     */
    private  var mType = ""
}
