/*
 * Opens a novel at a saved chapter and page and pages through it. onCreate loads the book and site
 * rule, then getChapterData fills mChapterList from the cache, a rule scrape on a thread, or a
 * WebView script. setChapterList then hands a start position to openChapter. openChapter fetches
 * the text on a thread, and showChapter splits it into lines and pages sized from tv_content. Page
 * turns fall through to the neighbouring chapter at either end, while mLoading and now_chapterId
 * stop early taps and late fetches from taking effect. finish saves the position before closing.
 */
package com.talnodex.yuelai.read.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.StaticLayout
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import com.talnodex.yuelai.R
import com.talnodex.yuelai.bean.BookBean
import com.talnodex.yuelai.bean.Chapter
import com.talnodex.yuelai.bean.ChapterCacheBean
import com.talnodex.yuelai.bean.WebsiteRuleBean
import com.talnodex.yuelai.read.bean.Page
import com.talnodex.yuelai.services.CatchService
import com.talnodex.yuelai.ui.activity.ReadBookChapterActivity
import com.talnodex.yuelai.ui.base.BaseActivity
import com.talnodex.yuelai.utils.CatchUtils
import com.talnodex.yuelai.utils.Logger
import com.talnodex.yuelai.utils.SqlDataUtils
import com.talnodex.yuelai.utils.ToastUtils
import com.talnodex.yuelai.utils.WebDataUtils
import com.talnodex.yuelai.utils.WebDataUtilsNew
import org.json.JSONArray
import org.jsoup.select.Elements

/**
 * 小说阅读。extra "book" 是 BookBean（chapter_index、page_index 为要读的章节与页；书架、下载与历史页
 * 另带 "request_state" 1，以请求码 101/2003 打开）。
 * 章节目录先取缓存，没有时按站源规则从 chapter_list_url 抓取并写入缓存；章节正文先取缓存，没有时按规则抓取并写入缓存。
 * 正文按正文区域的大小分页（Page）。退出时把章节与页写入书架和阅读记录。
 */
class BookReadActivity : BaseActivity() {
    /**
     * Request code for the catalogue; onActivityResult acts only on results carrying it.
     */
    val REQUEST_UPDATE_CHAPTER = 206

    /**
     * Set in onCreate. Its chapter_index and page_index give the start position, and addReadRecord
     * rewrites them on exit.
     */
    private lateinit var mBook: BookBean
    private var mWebRule = WebsiteRuleBean()
    private var mChapterList: MutableList<Chapter> = ArrayList()
    /**
     * A position in mChapterList, not a chapter_index. Fetch threads compare against it to drop
     * results for a chapter the reader has left.
     */
    private var now_chapterId = 0
    /**
     * Null while a chapter loads or when its text is empty. Page turns then get null lines and
     * move to the neighbouring chapter.
     */
    private var mPage: Page? = null
    /**
     * Starts true, so page buttons do nothing before the first chapter shows. showChapter or an
     * empty list clears it.
     */
    private var mLoading = true

    override fun getStateView(): View? = findViewById(R.id.top_view_state)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_book_read)
        // The cast throws if the "book" extra is missing or of another type.
        mBook = intent.getSerializableExtra("book") as BookBean
        mBook.book_read_type = 1
        mWebRule = CatchUtils.getOneRule(mBook.web_id, "book")
        findViewById<TextView>(R.id.top_title).text = mBook.name
        for (id in intArrayOf(
            R.id.top_back, R.id.tv_pre_chapter, R.id.tv_pre_page, R.id.tv_next_page, R.id.tv_next_chapter,
            R.id.tv_catalog, R.id.tv_bookmark, R.id.tv_bookmark_list, R.id.tv_download
        )) {
            // Each button gets a MyClick listener; click below picks the action by view id.
            findViewById<View>(id).setOnClickListener(MyClick())
        }
        getChapterData()
    }

    override fun click(v: View?, arg: Int) {
        // v!! throws on a null view.
        when (v!!.id) {
            R.id.top_back -> finish()
            R.id.tv_pre_page -> prePage()
            R.id.tv_next_page -> nextPage()
            R.id.tv_pre_chapter -> preChapter(false)
            R.id.tv_next_chapter -> nextChapter()
            R.id.tv_catalog -> chapterCatalog()
            R.id.tv_bookmark -> addBookmark()
            R.id.tv_bookmark_list -> showBookmarks()
            R.id.tv_download -> startCatch()
        }
    }

    //获取章节目录：先取缓存，没有时按规则抓取
    private fun getChapterData() {
        // An id of 0 means no cached book for this name, type 1 and web_id.
        val cache = SqlDataUtils.selectCacheByName2(mBook.name, 1, mBook.web_id)
        if (cache.id.toInt() != 0) {
            val list = SqlDataUtils.selectChapterCacheList(cache.id.toInt())
            // An empty cached list falls through to fetching from the site.
            if (list.size > 0) {
                setChapterList(list)
                return
            }
        }
        // The javascript rule uses a WebView, which must run on the main thread. The other rules
        // scrape on a background thread.
        if (mWebRule.chapter_get_types == "javascript") {
            getChapterDataByWebView()
            return
        }
        Thread {
            val list = try {
                addCacheList(getChapterListByRule())
            } catch (e: Exception) {
                Logger.i("bookRead", "获取章节目录异常$e")
                ArrayList()
            }
            runOnUiThread { setChapterList(list) }
        }.start()
    }

    /** The chapter list from chapter_list_url by the rule, in the order ChapterDirActivity gives it. */
    private fun getChapterListByRule(): MutableList<Chapter> {
        // A null rule header becomes an empty map.
        val doc = WebDataUtils.setHttpHeader(mBook.chapter_list_url, mWebRule.header ?: mapOf(), mWebRule.chapter_list_rule)
        var elements = doc.select(mWebRule.chapter_list_rule)
        var order = mWebRule.chapter_get_order
        // When the main selector matches nothing, the standby selector and its own order flag are
        // used.
        if (elements.isEmpty()) {
            elements = doc.select(mWebRule.chapter_list_rule_standby)
            order = mWebRule.backup_chapter_order
        }
        // The reversed copy is built every time, but used only when order is "false". With 10
        // elements and chapter_list_xid 2, it holds elements 9 down to 2. Either branch then
        // yields 8 chapters.
        var ordered = Elements()
        // The range is empty when chapter_list_xid is at least the element count.
        for (i in elements.size - 1 downTo mWebRule.chapter_list_xid) {
            ordered.add(elements[i])
        }
        // Any order value other than "false" keeps the site's order.
        if (order != "false") {
            ordered = elements
        }
        val list = ArrayList<Chapter>()
        // the reversed copy has already left out the chapter_list_xid leading entries
        for (i in (if (order == "false") 0 else mWebRule.chapter_list_xid) until ordered.size) {
            // attr takes the href of the first matched element that has one, while text joins
            // every matched element's text.
            val href = ordered[i].select(mWebRule.chapter_url_rule).attr("href")
            list.add(newChapter(ordered[i].select(mWebRule.chapter_url_rule).text(), href, i))
        }
        return list
    }

    //javascript 规则：网页加载完后执行 chapter_list_javascript，得到 [{"url","name"}]
    private fun getChapterDataByWebView() {
        // onPageFinished can fire more than once for one load, for example on redirects. The
        // mChapterList check below keeps only the first non-empty result.
        WebDataUtilsNew.getHttpDomByWebView(this, mBook.chapter_list_url, object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                // The callback gets the script's value JSON-encoded. A script that returns a
                // string holding JSON arrives quoted, JSONArray fails, and the list stays empty.
                view.evaluateJavascript("javascript:" + mWebRule.chapter_list_javascript) { s ->
                    val list = ArrayList<Chapter>()
                    try {
                        val jsonArray = JSONArray(s)
                        // Starts at chapter_list_xid to skip leading entries; chapter_index is the
                        // raw array index.
                        for (i in mWebRule.chapter_list_xid until jsonArray.length()) {
                            val json = jsonArray.getJSONObject(i)
                            list.add(newChapter(json.getString("name"), json.getString("url"), i))
                        }
                    } catch (e: Exception) {
                        Logger.i("bookRead", "获取章节目录异常$e")
                    }
                    // addCacheList runs on the main thread in this path.
                    if (mChapterList.isEmpty()) {
                        setChapterList(addCacheList(list))
                    }
                }
            }
        })
    }

    private fun newChapter(name: String, url: String, index: Int): Chapter {
        val chapter = Chapter()
        chapter.name = name
        // A url without "http" is appended to the site url by plain concatenation.
        chapter.chapter_url = if (url.contains("http")) url else mWebRule.url + url
        chapter.chapter_index = index
        return chapter
    }

    /**
     * Stores a fetched list in cache_book / cache_chapter as ChapterDirActivity does and returns it
     * as stored (with the rows' ids, so read chapters can be cached); the list itself when it
     * cannot be stored.
     */
    private fun addCacheList(list: MutableList<Chapter>): MutableList<Chapter> {
        if (list.isEmpty()) {
            return list
        }
        // Reuses the existing cache_book row and adds one only when none is found.
        var b_id = SqlDataUtils.selectCacheByName2(mBook.name, 1, mBook.web_id).id.toInt()
        if (b_id == 0) {
            b_id = SqlDataUtils.addCacheBook(mBook)
        }
        // A non-positive id means the book was not stored. The returned chapters then have id 0,
        // so openChapter does not write their text back.
        if (b_id <= 0) {
            return list
        }
        for (chapter in list) {
            val bean = ChapterCacheBean()
            bean.b_id = b_id
            bean.url = chapter.chapter_url
            bean.c_name = chapter.name
            bean.c_index = chapter.chapter_index
            SqlDataUtils.addCacheList(bean)
        }
        // Re-reading gives the rows with their ids, in the stored order.
        return SqlDataUtils.selectChapterCacheList(b_id)
    }

    private fun setChapterList(list: MutableList<Chapter>) {
        // Assigned before the empty check, so the navigation methods see an empty list and return.
        mChapterList = list
        if (list.isEmpty()) {
            mLoading = false
            findViewById<View>(R.id.no_message).visibility = View.VISIBLE
            ToastUtils.showMessage(mActivity, "获取阅读章节列表异常...")
            return
        }
        // The saved chapter is clamped to the list: 120 with 100 chapters opens position 99.
        // page_index is clamped later in showChapter.
        openChapter(mBook.chapter_index.coerceIn(0, list.size - 1), mBook.page_index)
    }

    /**
     * Opens chapter [index] (position in the list) at page [pageIndex], or at its last page when
     * [toEnd]. The text comes from cache_chapter, else from the site by the rule (then cached).
     */
    private fun openChapter(index: Int, pageIndex: Int = 0, toEnd: Boolean = false) {
        // Set before the thread starts, so a later openChapter replaces this one, and the stale
        // result is dropped on return.
        now_chapterId = index
        mLoading = true
        // A null mPage plus mLoading true blocks page turns until the text arrives.
        mPage = null
        val chapter = mChapterList[index]
        findViewById<TextView>(R.id.tv_chapter_name).text = chapter.name
        findViewById<TextView>(R.id.tv_content).text = ""
        findViewById<TextView>(R.id.tv_page).text = ""
        findViewById<View>(R.id.no_message).visibility = View.GONE
        // Refreshes the bookmark label for the new chapter.
        updateBookmarkState()
        Thread {
            var title = chapter.name
            var text = ""
            try {
                // The cache is looked up by book name and chapter_index, not by row id; "" means
                // not cached.
                text = SqlDataUtils.selectChapterCache(mBook.name, chapter.chapter_index)
                if (text == "") {
                    val content = CatchService.getChapterContent(chapter.chapter_url, mWebRule)
                    text = content.c_text
                    // The site's title replaces the list name only when non-empty.
                    if (content.c_name != "") {
                        title = content.c_name
                    }
                    // Writes back only when the chapter has a cache row id, that is, when the list
                    // came from the cache.
                    if (text != "" && chapter.id > 0) {
                        SqlDataUtils.updateChapterCache(chapter.id.toInt(), text)
                    }
                }
            } catch (e: Exception) {
                // A failure leaves text "", which shows no_message.
                Logger.i("bookRead", "获取章节内容异常$e")
            }
            runOnUiThread {
                // If the reader opened chapter 5 and then 6, the late result for 5 is ignored.
                // mLoading then stays true until 6 arrives.
                if (now_chapterId == index) {
                    showChapter(title, text, pageIndex, toEnd)
                }
            }
        }.start()
    }

    private fun showChapter(title: String, text: String, pageIndex: Int, toEnd: Boolean) {
        mLoading = false
        findViewById<TextView>(R.id.tv_chapter_name).text = title
        // With empty text, mPage stays null and mLoading false, so page buttons jump straight to
        // the next or previous chapter.
        if (text == "") {
            findViewById<View>(R.id.no_message).visibility = View.VISIBLE
            return
        }
        val page = Page()
        page.chapterName = title
        // Lines come from splitLines, and the number per page from getLineCount.
        page.setLines(splitLines(text))
        page.setCountLine(getLineCount(), false)
        mPage = page
        if (toEnd) {
            // Used when paging back from the start of the next chapter.
            showLines(page.getEndLines())
        } else {
            // Clamps the page: pageIndex 7 with 5 pages opens page 4. addReadRecord saves
            // getIndex() - 1, which comes back here as page_index.
            page.setIndex(pageIndex.coerceIn(0, page.getCount() - 1))
            showLines(page.getCurrentLine())
        }
    }

    private fun showLines(lines: List<String>) {
        findViewById<TextView>(R.id.tv_content).text = lines.joinToString("\n")
        // mPage is non-null whenever lines were obtained from it.
        findViewById<TextView>(R.id.tv_page).text = "${mPage!!.getIndex()}/${mPage!!.getCount()}"
    }

    /** The text's paragraphs broken into lines as wide as the text area holds characters. */
    private fun splitLines(text: String): List<String> {
        val content = findViewById<TextView>(R.id.tv_content)
        var width = content.width
        // Width is 0 before layout, so the screen width is used instead.
        if (width <= 0) {
            width = resources.displayMetrics.widthPixels
        }
        // Treats every character as one textSize wide. A width of 1080 with 40px padding on each
        // side and textSize 50 gives 1000 / 50 = 20 characters per line, at least 1.
        val size = ((width - content.paddingLeft - content.paddingRight) / content.textSize).toInt().coerceAtLeast(1)
        val lines = ArrayList<String>()
        // An empty paragraph has no indices, so blank lines disappear.
        for (paragraph in text.split("\n")) {
            for (start in paragraph.indices step size) {
                lines.add(paragraph.substring(start, minOf(start + size, paragraph.length)))
            }
        }
        return lines
    }

    /**
     * Lines per page: as many as fit the text area's height, with Chinese lines laid out as tv_content
     * lays them out (their fallback font's line spacing is taller than lineHeight).
     */
    private fun getLineCount(): Int {
        val content = findViewById<TextView>(R.id.tv_content)
        var height = content.height
        if (height <= 0) {
            // Before layout, half the screen height is assumed.
            height = resources.displayMetrics.heightPixels / 2
        }
        // One "中" per line, with one more line than lineHeight suggests fits. A height of 1000 and
        // lineHeight 60 gives 16 newlines, so 17 lines to measure.
        val sample = "中\n".repeat(height / content.lineHeight.coerceAtLeast(1)) + "中"
        // Each sample line is one character, so any width wider than that keeps lines unwrapped.
        val builder = StaticLayout.Builder.obtain(sample, 0, sample.length, content.paint, resources.displayMetrics.widthPixels)
            .setLineSpacing(content.lineSpacingExtra, content.lineSpacingMultiplier).setIncludePad(content.includeFontPadding)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // This builder option exists only from API 28.
            builder.setUseLineSpacingFromFallbacks(content.isFallbackLineSpacing)
        }
        val layout = builder.build()
        // the page's last line has no spacing below it
        val last = layout.height - layout.getLineTop(layout.lineCount - 1)
        // Counts lines whose top plus the last line's height fits in the padded height. With tops
        // 0, 70, 140, 210, 280, a last-line height of 60 and 300px of room, 4 lines fit, because
        // 280 + 60 exceeds 300.
        return (0 until layout.lineCount).count { layout.getLineTop(it) + last <= height - content.paddingTop - content.paddingBottom }.coerceAtLeast(1)
    }

    private fun nextPage() {
        if (mLoading) {
            return
        }
        // Null at the chapter's end, or when mPage is null, moves to the next chapter.
        val lines = mPage?.getNextLine(true)
        if (lines != null) {
            showLines(lines)
        } else {
            nextChapter()
        }
    }

    private fun prePage() {
        if (mLoading) {
            return
        }
        val lines = mPage?.getPreLines(true)
        if (lines != null) {
            showLines(lines)
        } else {
            // Null at the chapter's start moves to the previous chapter at its last page.
            preChapter(true)
        }
    }

    private fun nextChapter() {
        if (mChapterList.isEmpty()) {
            return
        }
        if (now_chapterId >= mChapterList.size - 1) {
            ToastUtils.showMessage(mActivity, "已经是最后一章了")
            return
        }
        // The next chapter opens at page 0.
        openChapter(now_chapterId + 1)
    }

    private fun preChapter(toEnd: Boolean) {
        if (mChapterList.isEmpty()) {
            return
        }
        if (now_chapterId <= 0) {
            ToastUtils.showMessage(mActivity, "已经是第一章了")
            return
        }
        openChapter(now_chapterId - 1, 0, toEnd)
    }

    private fun chapterCatalog() {//跳转目录
        val intent = Intent(mActivity, ReadBookChapterActivity::class.java)//章节目录
        // The catalogue receives the current list position as chapter_index.
        mBook.chapter_index = now_chapterId
        intent.putExtra("data", mBook)
        intent.putExtra("type", "book")
        startActivityForResult(intent, REQUEST_UPDATE_CHAPTER)
    }

    /**
     * Builds a bean from the name, site url and current position for the SqlDataUtils bookmark
     * calls.
     */
    private fun bookmarkBean(): BookBean {
        val bookMarkBean = BookBean()
        bookMarkBean.chapter_index = now_chapterId
        bookMarkBean.web_url = mWebRule.url
        bookMarkBean.name = mBook.name
        // With no chapters, new_chapter is left unset.
        if (now_chapterId < mChapterList.size) {
            bookMarkBean.new_chapter = mChapterList[now_chapterId].name
        }
        return bookMarkBean
    }

    //当前章节有书签时删除，没有时添加
    private fun addBookmark() {
        if (mChapterList.isEmpty()) {
            return
        }
        val bookMarkBean = bookmarkBean()
        // Toggles the bookmark. The toast shows only on success, but the label is refreshed either
        // way.
        if (SqlDataUtils.selectBookmarkByName(bookMarkBean)) {
            if (SqlDataUtils.deleteBookmark(bookMarkBean)) {
                ToastUtils.showMessage(mActivity, "删除书签成功!")
            }
        } else if (SqlDataUtils.addBookmark(bookMarkBean)) {
            ToastUtils.showMessage(mActivity, "添加书签成功!")
        }
        updateBookmarkState()
    }

    private fun updateBookmarkState() {
        findViewById<TextView>(R.id.tv_bookmark).text =
            if (SqlDataUtils.selectBookmarkByName(bookmarkBean())) "删书签" else "加书签"
    }

    //书签列表：点击跳到该章，长按删除
    private fun showBookmarks() {
        val list = SqlDataUtils.selectAllBookmark(bookmarkBean())
        if (list.isEmpty()) {
            ToastUtils.showMessage(mActivity, "暂无书签")
            return
        }
        val dialog = AlertDialog.Builder(mActivity)
            .setTitle("书签")
            .setItems(list.map { it.name + "  " + it.end_time }.toTypedArray()) { _, which ->
                if (list[which].chapter_index < mChapterList.size) {
                    openChapter(list[which].chapter_index)
                }
            }
            .setNegativeButton("取消", null)
            .create()
        // Long press deletes by row id and closes the dialog. Returning true consumes the press,
        // so the item-click action does not also run.
        dialog.listView.setOnItemLongClickListener { _, _, position, _ ->
            if (SqlDataUtils.deleteBookmark(list[position].id.toInt())) {
                ToastUtils.showMessage(mActivity, "删除书签成功!")
            }
            updateBookmarkState()
            dialog.dismiss()
            true
        }
        dialog.show()
    }

    //缓存全书未缓存的章节
    private fun startCatch() {
        if (mChapterList.isEmpty()) {
            ToastUtils.showMessage(mActivity, "暂无章节目录，无法缓存")
            return
        }
        // The service receives only the name and finds the cached book itself. A book that was
        // never stored is skipped there.
        val intent = Intent(mActivity, CatchService::class.java)
        intent.putExtra("name", mBook.name)
        startService(intent)
        ToastUtils.showMessage(mActivity, "开始缓存《${mBook.name}》")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Acts only on a catalogue result with RESULT_OK and data.
        if (requestCode == REQUEST_UPDATE_CHAPTER && resultCode == Activity.RESULT_OK && data != null) {
            // The catalogue may have added chapters to the cache: reload them first.
            val cache = SqlDataUtils.selectCacheByName2(mBook.name, 1, mBook.web_id)
            if (cache.id.toInt() != 0) {
                val list = SqlDataUtils.selectChapterCacheList(cache.id.toInt())
                // The current list is kept when the cache has no chapters.
                if (list.size > 0) {
                    mChapterList = list
                }
            }
            val index = data.getIntExtra("chapter_index", 0)
            // The index defaults to 0, and an out-of-range index is ignored.
            if (index in mChapterList.indices) {
                openChapter(index)
            }
        }
    }

    /** 退出阅读器时把当前章节与页写入书架和阅读记录，并回到打开本页的页面。 */
    private fun addReadRecord() {
        // Nothing is saved when no chapter list was loaded.
        if (mChapterList.isEmpty()) {
            return
        }
        mBook.chapter_index = now_chapterId
        // Saves 0 when no page is shown, for example while loading or when the text is empty.
        mBook.page_index = if (mPage != null) mPage!!.getIndex() - 1 else 0
        mBook.new_chapter = mChapterList[now_chapterId].name
        mBook.book_read_type = 1
        SqlDataUtils.updateShelf(mBook)
        SqlDataUtils.addReadHistory(mBook)
    }

    override fun finish() {
        try {
            // A failure here is logged, so finish still closes the screen.
            addReadRecord()
        } catch (e: Exception) {
            Logger.i("bookRead", "保存阅读记录异常$e")
        }
        if (intent.getIntExtra("request_state", 0) == 1) {
            // Sets RESULT_OK only when the opener passed request_state 1.
            setResult(Activity.RESULT_OK)
        }
        super.finish()
    }
}
