/*
 * Runs ComicReadActivity end to end against TestBackend's sample comic site. Each test points
 * TestBackend, stores the comic rules, opens the reader with a BookBean shaped like those other
 * screens hand over, and then runs the main looper with idleUntil while the reader's IO threads
 * fetch. Helpers read what the reader shows: the adapter's page list, the page at the strip's top
 * and the cached chapter rows, and pages(n) builds the urls expected for a chapter. tearDown
 * resets the process-wide state some tests change (the ad SDK fill flag, the ad switch JSON and
 * Glide), because it outlives a single test.
 */
package com.talnodex.yuelai.comic

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.data.DataFetcher
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.request.target.Target
import com.sjm.sjmsdk.SjmSdk
import com.talnodex.yuelai.R
import com.talnodex.yuelai.bean.BaseBean
import com.talnodex.yuelai.bean.BookBean
import com.talnodex.yuelai.bean.WebsiteRuleBean
import com.talnodex.yuelai.comic.ui.ComicImgAdapter
import com.talnodex.yuelai.comic.ui.ComicReadActivity
import com.talnodex.yuelai.decipherimag.EncryptedSrcDataBean
import com.talnodex.yuelai.net.TestBackend
import com.talnodex.yuelai.net.TestBackend.call
import com.talnodex.yuelai.net.TestBackend.ok
import com.talnodex.yuelai.services.ComicDownloadService
import com.talnodex.yuelai.ui.activity.BookDetailsActivity
import com.talnodex.yuelai.ui.activity.LoginActivity
import com.talnodex.yuelai.ui.activity.ReadBookChapterActivity
import com.talnodex.yuelai.ui.activity.RewardVideoActivity
import com.talnodex.yuelai.ui.activity.WebsiteListActivity
import com.talnodex.yuelai.utils.CatchUtils
import com.talnodex.yuelai.utils.QUtils
import com.talnodex.yuelai.utils.SqlDataUtils
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.InputStream
import java.io.Serializable
import java.time.Duration

/** The comic reader on the sample comic "星海漫游" (comic rule 1: 3 chapters of 3, 2 and 3 encrypted pages). */
@RunWith(RobolectricTestRunner::class)
class ComicReadActivityTest {
    /**
     * A getter, so each read returns the base as TestBackend holds it after setUp's point().
     */
    private val base get() = TestBackend.base
    /**
     * A getter, because Robolectric creates a new application for every test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Must come first: the rule request just below goes through TestBackend.
        TestBackend.point()
        // as MainActivity stores them
        CatchUtils.setAppRule("comic", ok(call<BaseBean<WebsiteRuleBean>> { s, cb -> s.getComicRule(emptyMap(), cb) }).list!!)
    }

    @After
    fun tearDown() {
        // Only the reward test sets it; resetting keeps later tests seeing no ad fill.
        SjmSdk.testFill = false
        QUtils.advt = ""
        Glide.tearDown() // Glide is a JVM-wide singleton; each test has its own app and cache dir
    }

    /** The BookBean the details screen hands over (name, source, cover and book page found by the rule). */
    private fun fromDetails() = BookBean().apply {
        name = "星海漫游"
        web_id = 1
        // Type 2 is the comic type used by selectShelf("2"), selectReadHistory("2") and
        // selectCacheByName2 below.
        book_read_type = 2
        book_img = "$base/img/cover/comic/1.png"
        // The book page on the sample site; the reader scrapes the catalogue from it.
        chapter_list_url = "$base/site/comic/book/1"
    }

    private fun open(book: BookBean): ComicReadActivity {
        // The cast picks the putExtra overload that takes a Serializable.
        val intent = Intent(app, ComicReadActivity::class.java).putExtra("comic", book as Serializable)
        // setup() runs create, start and resume; page loading goes on after this returns, hence
        // the idleUntil calls.
        return Robolectric.buildActivity(ComicReadActivity::class.java, intent).setup().get()
    }

    /** Runs the main looper, its clock moving on, while IO threads work, until [condition] holds. */
    private fun idleUntil(condition: () -> Boolean) {
        // After 20 s the assertion fails with "not in time" instead of the test hanging.
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            // idleFor moves the looper clock on 20 ms so delayed posts run, and the sleep gives
            // the IO threads real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(5)
        }
        assertTrue("not in time", condition())
    }

    private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun strip(a: ComicReadActivity): RecyclerView = a.findViewById(R.id.comic_recyclerview)

    /**
     * A null list reads as empty, so checks made before loading simply do not match yet.
     */
    private fun shown(a: ComicReadActivity): List<String> = (strip(a).adapter as ComicImgAdapter).mData ?: emptyList()

    /** The page urls of chapter [n] (1-based) as the sample site's chapter page carries them. */
    private fun pages(n: Int) = (1..listOf(3, 2, 3)[n - 1]).map {
        "${base.replace("127.0.0.1", "localhost")}/img/comic/1/$n/$it.png"
    }

    /** The position of the first page shown whole at the strip's top. */
    private fun topPage(a: ComicReadActivity) =
        (strip(a).layoutManager as LinearLayoutManager).findFirstCompletelyVisibleItemPosition()

    /**
     * Goes from the cache_book row (name, type 2, web id 1) to its cached chapter rows, in their
     * stored order.
     */
    private fun chapters() = SqlDataUtils.selectChapterCacheList(SqlDataUtils.selectCacheByName2("星海漫游", 2, 1).id.toInt())

    /** Taps the positive button of the latest dialog; the dialog hands the tap on through the main looper. */
    private fun confirm() {
        // Always the most recently shown dialog, so each confirm acts on the dialog the step
        // before opened.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * A 200 px downward drag (y 50 to 250) at the strip's top, with all three events sharing down
     * time t; the reader takes it as a pull for the previous chapter.
     */
    private fun pull(a: ComicReadActivity) {
        val rv = strip(a)
        val t = SystemClock.uptimeMillis()
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100f, 50f, 0))
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100f, 150f, 0))
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100f, 250f, 0))
    }

    @Test
    fun aNewComicOpensAtItsFirstChapterAndAKnownOneAtItsSavedChapterAndPage() {
        val a = open(fromDetails())
        // Waits for chapter 1 before the cache is read, since the catalogue is stored during this
        // load.
        idleUntil { shown(a) == pages(1) }
        // the catalogue scraped by the rule is cached
        assertEquals(listOf("$base/site/comic/chapter/1/1", "$base/site/comic/chapter/1/2", "$base/site/comic/chapter/1/3"),
            chapters().map { it.chapter_url })

        // from the shelf (as FragmentShelfPage hands over its row): chapter 3 at page 2, the catalogue
        // from the cache, the pages from the site
        SqlDataUtils.addShelf(fromDetails().apply { chapter_index = 2; page_index = 2 })
        // single() also asserts that the shelf holds exactly one comic row.
        val shelf = open(SqlDataUtils.selectShelf("2")!!.single())
        idleUntil { shown(shelf) == pages(3) }
        // The saved page_index 2 lands at position 1, the second page of chapter 3.
        idleUntil { topPage(shelf) == 1 }
        assertEquals(View.VISIBLE, shelf.findViewById<View>(R.id.root_layout).visibility)
        // from the history (as FragmentRecordCartoon hands over its row): the same, all from the cache
        SqlDataUtils.addReadHistory(fromDetails().apply { chapter_index = 2; page_index = 2 })
        val history = open(SqlDataUtils.selectReadHistory("2").single())
        // No wait here: opened from history, the strip must already be filled when setup()
        // returns.
        assertEquals(pages(3), shown(history))
        idleUntil { topPage(history) == 1 }

        // from the downloads (as FragmentDownloadComic hands over its cache_book row): first chapter, all from the cache
        val download = open(SqlDataUtils.selectAllCacheBook(2).single())
        // Also checked at once, without waiting, as for the history row.
        assertEquals(pages(1), shown(download))
    }

    @Test
    fun withNoCachedChapterListAShelvedComicOpensAndStaysAtItsSavedChapterAndPage() {
        SqlDataUtils.addShelf(fromDetails().apply { chapter_index = 2; page_index = 2 })
        // Nothing in this test opened the comic before, so no chapter list is cached and the
        // catalogue comes from the site.
        val a = open(SqlDataUtils.selectShelf("2")!!.single())
        idleUntil { shown(a) == pages(3) }
        // The label reads "chapter name - page/pages", here page 2 of chapter 3's 3 pages.
        idleUntil { topPage(a) == 1 && a.findViewById<TextView>(R.id.comic_read_site).text.toString() == "第3话信号 - 2/3" }
        a.findViewById<View>(R.id.comic_tv_back).performClick()
        // Back saves the same chapter 2 (0-based) and page 2 it opened at, with that chapter's
        // name.
        assertEquals(listOf<Any>(2, 2, "第3话信号"), SqlDataUtils.selectShelf("2")!!.single().let { listOf(it.chapter_index, it.page_index, it.new_chapter) })
    }

    @Test
    fun theChapterImageUrlsAreStoredAndTheRegisteredLoaderDecryptsThemWithTheRule() {
        val a = open(fromDetails())
        idleUntil { shown(a) == pages(1) }
        // The first cached chapter's row holds the three image urls, in page order.
        assertEquals(pages(1), SqlDataUtils.getComicImg(chapters()[0].id.toInt()).image)

        val model = EncryptedSrcDataBean(pages(1)[0])
        @Suppress("UNCHECKED_CAST")
        val loader = Glide.get(app).registry.getModelLoaders(model).single() as ModelLoader<EncryptedSrcDataBean, InputStream>
        var got: ByteArray? = null
        // got is read right after, so the check needs the fetcher to call back before loadData
        // returns.
        loader.buildLoadData(model, Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL, Options())!!.fetcher
            .loadData(Priority.NORMAL, object : DataFetcher.DataCallback<InputStream> {
                override fun onDataReady(data: InputStream?) {
                    got = data!!.readBytes()
                }

                override fun onLoadFailed(e: Exception) {
                    // Rethrown, so a failed load shows up as a test error rather than a null
                    // comparison.
                    throw e
                }
            })
        // The decrypted bytes must equal the plain image file, read relative to the working
        // directory.
        assertArrayEquals(File("stubs/backend/data/sites/img/red.png").readBytes(), got)
    }

    @Test
    fun chaptersChangeByButtonsLoadMorePullSeekBarAndCatalogue() {
        val a = open(fromDetails())
        idleUntil { shown(a) == pages(1) }

        // load more at the strip's end appends the next chapter
        strip(a).fling(0, 20000)
        // A 20000 px/s downward fling reaches the strip's end and triggers load-more.
        idleUntil { shown(a) == pages(1) + pages(2) }

        // the strip still reads chapter 1: the next one on its own, then pulling at its top opens
        // the previous one as it was, the first one included
        a.findViewById<View>(R.id.iv_down_chapter).performClick()
        idleUntil { shown(a) == pages(2) }
        // First pull from chapter 2 goes back to chapter 1, and the second, at chapter 1, only
        // shows the toast.
        pull(a)
        idleUntil { shown(a) == pages(1) }
        pull(a)
        assertEquals("已经是第一话了", ShadowToast.getTextOfLatestToast())

        a.findViewById<View>(R.id.iv_down_chapter).performClick()
        idleUntil { shown(a) == pages(2) }
        a.findViewById<View>(R.id.iv_down_chapter).performClick()
        idleUntil { shown(a) == pages(3) }
        a.findViewById<View>(R.id.iv_top_chapter).performClick()
        idleUntil { shown(a) == pages(2) }
        idleFor(100) // the strip's posted position update sets the seek bar to this chapter

        // the seek bar previews the chapter while dragged and opens it when let go
        val seekBar = a.findViewById<SeekBar>(R.id.comic_seekBar)
        // The listener is taken from the shadow so the test can drive the drag callbacks itself.
        val drag = shadowOf(seekBar).onSeekBarChangeListener
        drag.onStartTrackingTouch(seekBar)
        // Progress is the 0-based chapter index: 2 previews the third chapter, shown as "3/3".
        seekBar.progress = 2
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.chapter_change_layout).visibility)
        assertEquals(chapters()[2].name, a.findViewById<TextView>(R.id.change_name).text.toString())
        assertEquals("3/3", a.findViewById<TextView>(R.id.chapter_index).text.toString())
        drag.onStopTrackingTouch(seekBar)
        idleUntil { shown(a) == pages(3) }
        // Gives the preview layout time to hide after the chapter opens.
        idleFor(1000)
        assertEquals(View.GONE, a.findViewById<View>(R.id.chapter_change_layout).visibility)

        // the catalogue hands back the chosen chapter
        a.findViewById<View>(R.id.comic_tv_direct).performClick()
        val catalogue = shadowOf(a).nextStartedActivityForResult
        assertEquals(ReadBookChapterActivity::class.java.name, catalogue.intent.component!!.className)
        // 2 because chapter 3 was open when the catalogue was asked for.
        assertEquals(2, (catalogue.intent.getSerializableExtra("data") as BookBean).chapter_index)
        // Handing back chapter_index 1 opens the second chapter.
        shadowOf(a).receiveResult(catalogue.intent, Activity.RESULT_OK, Intent().putExtra("chapter_index", 1))
        idleUntil { shown(a) == pages(2) }
    }

    @Test
    fun bookmarkNightOriginalPageAndChangeSource() {
        val a = open(fromDetails())
        idleUntil { shown(a) == pages(1) }
        val rule = CatchUtils.getOneRule(1, "comic")
        // Bookmarks are looked up by the rule's url and the comic name.
        val marks = { SqlDataUtils.selectAllBookmark(BookBean().apply { web_url = rule.url; name = "星海漫游" }) }

        a.findViewById<View>(R.id.tv_comicmark).performClick()
        assertEquals("添加书签成功!", ShadowToast.getTextOfLatestToast())
        // One bookmark at chapter 0 with that chapter's name; the second tap removes it again.
        assertEquals(listOf(0 to chapters()[0].name), marks().map { it.chapter_index to it.name })
        a.findViewById<View>(R.id.tv_comicmark).performClick()
        assertEquals("删除书签成功!", ShadowToast.getTextOfLatestToast())
        assertTrue(marks().isEmpty())

        a.findViewById<View>(R.id.comic_tv_night).performClick()
        // Night mode toggles the window brightness between 40/255 and 80/255.
        assertEquals(40 / 255f, a.window.attributes.screenBrightness)
        a.findViewById<View>(R.id.comic_tv_night).performClick()
        assertEquals(80 / 255f, a.window.attributes.screenBrightness)

        // the original page of the chapter being read, and back
        a.findViewById<View>(R.id.comic_read_url).performClick()
        confirm()
        val web = a.findViewById<WebView>(R.id.comic_web_read)
        // The WebView loads the page of the chapter being read, chapter 1 of book 1.
        assertEquals("$base/site/comic/chapter/1/1", shadowOf(web).lastLoadedUrl)
        assertEquals(View.VISIBLE, web.visibility)
        assertEquals("原网页", a.findViewById<TextView>(R.id.comic_web_change).text.toString())
        a.findViewById<View>(R.id.comic_read_url).performClick()
        confirm()
        assertEquals(View.GONE, web.visibility)
        assertEquals(View.VISIBLE, strip(a).visibility)

        // another source: the comic reopens from its details screen there
        a.findViewById<View>(R.id.tv_comic_change_source).performClick()
        val sources = shadowOf(a).nextStartedActivityForResult
        assertEquals(WebsiteListActivity::class.java.name, sources.intent.component!!.className)
        assertEquals("星海漫游", sources.intent.getStringExtra("bookName"))
        // The result names site 1, and a confirm dialog follows before switching.
        shadowOf(a).receiveResult(sources.intent, Activity.RESULT_OK, Intent().putExtra("web_id", 1))
        shadowOf(Looper.getMainLooper()).idle()
        confirm() // 切换站源
        val details = shadowOf(a).nextStartedActivity // the most recent one
        assertEquals(BookDetailsActivity::class.java.name, details.component!!.className)
        assertEquals(listOf("星海漫游", 1, "comic"),
            listOf(details.getStringExtra("name"), details.getIntExtra("web_id", 0), details.getStringExtra("type")))
        assertTrue(a.isFinishing)
    }

    @Test
    fun downloadCachesTheChosenChaptersWhichThenOpenFromTheCache() {
        val a = open(fromDetails())
        idleUntil { shown(a) == pages(1) }
        // nextStartedService removes each service intent it returns, so this empties the queue and
        // the next one read is the download.
        while (shadowOf(app).nextStartedService != null) {
            // the reader's own one-chapter requests
        }

        a.findViewById<View>(R.id.comic_tv_load).performClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0) // 当前话及之后全部(3话)
        val download = shadowOf(app).nextStartedService
        assertEquals(ComicDownloadService::class.java.name, download.component!!.className)
        // Robolectric does not run started services itself, so the service is built and given the
        // intent by hand (flags 0, startId 1).
        Robolectric.buildService(ComicDownloadService::class.java, download).create().startCommand(0, 1)
        // c_state 1 marks a chapter as fully downloaded.
        idleUntil { chapters().all { it.c_state == 1 } }
        for ((i, chapter) in chapters().withIndex()) {
            assertEquals(pages(i + 1), SqlDataUtils.getComicImg(chapter.id.toInt()).image)
        }

        // the next chapter now opens at once from the cache, no site request in between
        a.findViewById<View>(R.id.iv_down_chapter).performClick()
        // Checked at once: a cached chapter fills the strip without waiting.
        assertEquals(pages(2), shown(a))
    }

    @Test
    fun leavingSavesChapterAndPageOffersTheShelfAndSendsTheRecord() {
        // A logged-in user, so leaving sends the reading record to the server.
        TestBackend.newUser()
        val a = open(fromDetails())
        idleUntil { shown(a) == pages(1) }
        // Scrolls by the screen width times 4/3 plus 10 px; a 480 px-wide screen gives 650 px.
        strip(a).smoothScrollBy(0, a.resources.displayMetrics.widthPixels * 4 / 3 + 10) // past page 1
        idleUntil { a.findViewById<TextView>(R.id.comic_read_site).text.endsWith(" - 2/3") }

        a.findViewById<View>(R.id.comic_tv_back).performClick()
        // Accepts the add-to-shelf offer shown on leaving.
        confirm() // 加入书架
        assertTrue(a.isFinishing)
        assertEquals("加入书架成功！", ShadowToast.getTextOfLatestToast())
        val name = chapters()[0].name
        for (saved in listOf(SqlDataUtils.selectShelf("2")!!, SqlDataUtils.selectReadHistory("2"))) {
            // Shelf and history each hold one row: chapter 0 at page 2, with the first chapter's
            // name.
            assertEquals(listOf(listOf<Any>("星海漫游", 1, 0, 2, name)),
                saved.map { listOf(it.name, it.web_id, it.chapter_index, it.page_index, it.new_chapter) })
        }
        // The record is sent asynchronously, so the test waits until the server lists it.
        idleUntil { ok(call<BaseBean<BookBean>> { s, cb -> s.getComicRead(emptyMap(), cb) }).list!!.isNotEmpty() }
        val record = ok(call<BaseBean<BookBean>> { s, cb -> s.getComicRead(emptyMap(), cb) }).list!!.single()
        assertEquals(listOf<Any>("星海漫游", 0, 2, name), listOf(record.name, record.chapter_index, record.page_index, record.new_chapter))
    }

    @Test
    fun twoDownloadsStartedTogetherStoreEachComicsPagesUnderItsOwnBook() {
        val names = listOf("星海漫游", "猫咪侦探社")
        for ((i, name) in names.withIndex()) {
            // The second comic is book 2 on the same site, with 2 chapters of 2 pages each.
            val a = open(fromDetails().apply { this.name = name; chapter_list_url = "$base/site/comic/book/${i + 1}" })
            idleUntil { shown(a).isNotEmpty() }
        }
        val service = Robolectric.setupService(ComicDownloadService::class.java)
        // Both commands go to one service instance back to back, so the two downloads run at the
        // same time.
        for (name in names) service.onStartCommand(Intent().putExtra("name", name).putExtra("wid", "1").putExtra("downloadCount", 3), 0, 1)
        val ids = names.map { SqlDataUtils.selectCacheByName2(it, 2, 1).id.toInt() }
        val chapterIds = ids.map { id -> SqlDataUtils.selectChapterCacheList(id).map { it.id.toInt() } }
        val counts = { chapterIds.map { c -> c.map { SqlDataUtils.getComicImg(it).image!!.size } } }
        // Per comic, the page count of each chapter: [3, 2, 3] and [2, 2].
        idleUntil { counts() == listOf(listOf(3, 2, 3), listOf(2, 2)) }
        SqlDataUtils.deleteCacheBook(ids[0]) // the first comic's pages go with it, the second's stay
        assertEquals(listOf(listOf(0, 0, 0), listOf(2, 2)), counts())
    }

    @Test
    fun backFirstHidesTheMenuThenOffersTheShelfAndADeclinedComicStaysOffTheCloudShelf() {
        TestBackend.newUser()
        val a = open(fromDetails())
        idleUntil { shown(a) == pages(1) }
        // One back press is a key down followed by a key up.
        val back = { listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).forEach { a.dispatchKeyEvent(KeyEvent(it, KeyEvent.KEYCODE_BACK)) } }
        back() // the menu shown on opening
        assertEquals(listOf(false, View.GONE), listOf(a.isFinishing, a.findViewById<View>(R.id.bottom_menu_layout).visibility))
        back()
        // Declining the shelf offer still finishes the reader.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick() // 取消
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(a.isFinishing)
        // The reading record is still sent, but the cloud shelf stays empty.
        idleUntil { ok(call<BaseBean<BookBean>> { s, cb -> s.getComicRead(emptyMap(), cb) }).list!!.isNotEmpty() }
        assertEquals(emptyList<BookBean>(), ok(call<BaseBean<BookBean>> { s, cb -> s.getComicCases(emptyMap(), cb) }).list)
    }

    @Test
    fun withoutAnAdTheBannerAndRewardVideoFallBackAndOnlyARewardReturnsOk() {
        // Turns on the chapter banner switch; with testFill false the ad SDK has no ad to fill it.
        QUtils.advt = "{\"comicchapterbanneradv\":\"on\"}"
        val a = open(fromDetails())
        idleUntil { shown(a) == pages(1) }
        // Gives the banner attempt time to run and fail, so all three ad views stay hidden.
        idleFor(2000)
        for (id in listOf(R.id.comic_layout_adv, R.id.tv_cancel_ad, R.id.ad_view)) {
            assertEquals(View.GONE, a.findViewById<View>(id).visibility)
        }
        a.findViewById<View>(R.id.tv_cancel_ad).performClick()
        confirm() // 看一条小视频
        idleFor(100)
        // With no reward watched, no ad time is stored.
        assertEquals(0L, CatchUtils.getAdTime())

        val reward = Intent(app, RewardVideoActivity::class.java).putExtra("adId", "incentive")
        // Without a fill the activity stays open and shows its no-video message.
        val none = Robolectric.buildActivity(RewardVideoActivity::class.java, reward).setup().get()
        idleFor(100)
        assertFalse(none.isFinishing)
        assertEquals("暂无视频，请稍后再试", none.findViewById<TextView>(R.id.tv_ad_state).text.toString())
        SjmSdk.testFill = true
        // With a fill it finishes with RESULT_OK, the only path that does.
        val watched = Robolectric.buildActivity(RewardVideoActivity::class.java, reward).setup().get()
        idleFor(100)
        assertTrue(watched.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(watched).resultCode)
    }

    @Test
    fun afterLoginTheReaderReloadsTheSameComic() {
        val a = open(fromDetails())
        idleUntil { shown(a) == pages(1) }
        (strip(a).adapter as ComicImgAdapter).onClick.click(2) // the strip's 开通VIP, logged out
        val login = shadowOf(a).nextStartedActivityForResult
        assertEquals(LoginActivity::class.java.name, login.intent.component!!.className)
        // 2001 is the request code the reader uses for this login.
        assertEquals(2001, login.requestCode)
        TestBackend.newUser()
        shadowOf(a).receiveResult(login.intent, Activity.RESULT_OK, Intent())
        // After the login result the reader loads chapter 1 again, and its intent still names the
        // same comic.
        idleUntil { shown(a) == pages(1) }
        assertEquals("星海漫游", (a.intent.getSerializableExtra("comic") as BookBean).name)
    }
}
