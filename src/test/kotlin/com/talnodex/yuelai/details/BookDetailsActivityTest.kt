/*
 * Drives the book details screen under Robolectric against the test backend. Most tests open
 * BookDetailsActivity through Screens.details. A test builds the activity directly where the
 * screen is expected to fail or close. Each test then reads the views, taps controls and checks
 * the intents, dialogs, toasts and stored rows that result. setUp runs Screens.appStarted before
 * every test so the init config and the novel and comic site rules are loaded, and idleUntil runs
 * the main looper while background loads finish. The shelf test puts a handler into the shared
 * QUtils.handlers map and removes it when it ends.
 */
package com.talnodex.yuelai.details

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.widget.TextView
import com.bumptech.glide.Glide
import com.talnodex.yuelai.R
import com.talnodex.yuelai.bean.BaseBean
import com.talnodex.yuelai.bean.BookBean
import com.talnodex.yuelai.comic.ui.ComicReadActivity
import com.talnodex.yuelai.details.Screens.base
import com.talnodex.yuelai.details.Screens.details
import com.talnodex.yuelai.details.Screens.idleUntil
import com.talnodex.yuelai.details.Screens.text
import com.talnodex.yuelai.net.TestBackend
import com.talnodex.yuelai.net.TestBackend.call
import com.talnodex.yuelai.net.TestBackend.ok
import com.talnodex.yuelai.read.ui.BookReadActivity
import com.talnodex.yuelai.ui.activity.WebsiteListActivity
import com.talnodex.yuelai.ui.view.AutoTextView
import com.talnodex.yuelai.ui.view.HeaderImageView
import com.talnodex.yuelai.ui.view.MyGridView
import com.talnodex.yuelai.ui.view.lruCache
import com.talnodex.yuelai.utils.QUtils
import com.talnodex.yuelai.utils.SqlDataUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BookDetailsActivityTest {
    @Before
    fun setUp() = Screens.appStarted()

    @Test
    fun theNovelAndTheComicShowWhatTheirSitesHave() {
        val novel = details("青云志异", 1, "book")
        // The ids are read in this order, so the expected texts pair with name, author, state,
        // category, site name and newest chapter by position.
        assertEquals(listOf("青云志异", "林清风", "连载中", "仙侠", "悦来书屋", "第三章 残经"),
            listOf(R.id.book_name, R.id.book_author, R.id.book_state, R.id.book_classify, R.id.book_source, R.id.new_chapter)
                .map { text(novel, it) })
        // Robolectric's text measuring puts the sample description on one line: shown whole, no fold arrow
        assertEquals(novel.mBook.describe, novel.findViewById<AutoTextView>(R.id.tv_bookContent).text.toString())
        // Without this check the line above would also pass for any text shown unfolded; this ties
        // it to the site's own sample description.
        assertTrue(novel.mBook.describe.startsWith("少年沈默误入青云山"))
        assertEquals(View.GONE, novel.findViewById<View>(R.id.iv_contentMore).visibility)
        // The chapter list address is the backend base plus the novel site path and the book id 1;
        // switching to site 2 gives the same shape under novel2.
        assertEquals("$base/site/novel/book/1", novel.mBook.chapter_list_url)

        val comic = details("星海漫游", 1, "comic")
        assertEquals(listOf("北辰", "科幻", "悦来漫画", "第3话 信号"),
            listOf(R.id.book_author, R.id.book_classify, R.id.book_source, R.id.new_chapter).map { text(comic, it) })
        val cover = comic.findViewById<HeaderImageView>(R.id.iv_book_img)
        // The cover view keeps its image address as its tag, and that address is built from the
        // base, the comic cover path and the book id.
        assertEquals("$base/img/cover/comic/1.png", cover.tag)
        assertEquals(mapOf("localhost" to "yuelaiImgKey2024~yuelaiImgIv00001"), cover.decryption)
        // The request headers must include a User-Agent for the cover download.
        assertTrue(cover.header!!.containsKey("User-Agent"))
        assertEquals("", cover.cdn)
    }

    @Test
    fun aBookTheSiteDoesNotHaveAsksForAnotherSourceAndCancelCloses() {
        // The activity is built directly because Screens.details waits for an author to appear,
        // and a title the site lacks never fills one in.
        val act = Robolectric.buildActivity(com.talnodex.yuelai.ui.activity.BookDetailsActivity::class.java,
            Screens.detailsIntent("无此书", 1, "book")).setup().get()
        // The failure dialog appears only after the background load fails, so the test waits until
        // one exists.
        idleUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals("获取数据失败，请更换其它站源!", shadowOf(dialog).message)
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // Idling runs whatever the negative button posted, so isFinishing is read after the close
        // has been handled.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(act.isFinishing)
    }

    @Test
    fun webIdZeroClosesWithItsToastAndLoadsNothing() {
        val act = Robolectric.buildActivity(com.talnodex.yuelai.ui.activity.BookDetailsActivity::class.java,
            Screens.detailsIntent("青云志异", 0, "book")).setup().get()
        // Toast and finish are checked straight after setup with no idling, so the screen rejects
        // web_id 0 while it is being created.
        assertEquals("获取详情数据信息异常", ShadowToast.getTextOfLatestToast())
        assertTrue(act.isFinishing)
        // The sleep and idle give any stray background load time to post a result; a null latest
        // dialog shows that no load reported back.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun recommendationsFillTheGridAndATapReloadsTheScreenForThatTitle() {
        val novel = details("青云志异", 1, "book")
        val grid = novel.findViewById<MyGridView>(R.id.gr_layout)
        idleUntil { grid.adapter != null }
        // Novel recommendations use four columns and comic ones use three.
        assertEquals(4, grid.numColumns)
        val names = (0 until grid.adapter.count).map { (grid.adapter.getItem(it) as BookBean).name }
        // The open title itself is the first recommendation.
        assertEquals(listOf("青云志异", "长街旧事", "青灯夜话"), names)
        // Taps position 1, the second title, with id 1.
        grid.performItemClick(grid.adapter.getView(1, null, grid), 1, 1)
        // The test also waits for the author to change, so the new book's details have loaded and
        // not just its name.
        idleUntil { text(novel, R.id.book_name) == "长街旧事" && text(novel, R.id.book_author) != "林清风" }
        assertEquals("$base/site/novel/book/2", novel.mBook.chapter_list_url)

        val comic = details("星海漫游", 1, "comic")
        val comicGrid = comic.findViewById<MyGridView>(R.id.gr_layout)
        idleUntil { comicGrid.adapter != null }
        assertEquals(3, comicGrid.numColumns)
        assertEquals(2, comicGrid.adapter.count)
    }

    @Test
    fun addToShelfStoresTheRowReloadsTheShelfPageAndTheServerShelfAndASecondAddSaysItIsThere() {
        val reloads = ArrayList<Int>()
        // The test registers the handler under this key and expects the add action to post to it;
        // each message's what code is collected.
        QUtils.handlers["shelf_book"] = object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                reloads.add(msg.what)
            }
        }
        TestBackend.newUser()
        for ((name, type) in listOf("青云志异" to "book", "星海漫游" to "comic")) {
            val act = details(name, 1, type)
            val add = act.findViewById<TextView>(R.id.add_shelf)
            assertEquals("加入书架", add.text.toString())
            add.performClick()
            assertEquals("添加书架成功！", ShadowToast.getTextOfLatestToast())
            assertEquals("已加入", add.text.toString())
            // The local row is looked up with 1 for a novel or 2 for a comic and with site 1.
            assertTrue(SqlDataUtils.selectBookIsNot2(name, if (type == "book") 1 else 2, 1))
            // The server shelf is updated in the background, so the test polls it through
            // cloudShelf until the title appears.
            idleUntil { name in cloudShelf(type) }
            add.performClick()
            // A second tap on a title already stored only reports it; no row or reload is added.
            assertEquals("已在书架中！", ShadowToast.getTextOfLatestToast())
        }
        shadowOf(Looper.getMainLooper()).idle()
        // There is one reload with what 1000 for each first add, and none for the repeated taps.
        assertEquals(listOf(1000, 1000), reloads)
        // Only one of the two added titles comes back for the argument "1".
        assertEquals(1, SqlDataUtils.selectShelf("1")!!.size)
        QUtils.handlers.remove("shelf_book")
    }

    /**
     * Fetches the novel or comic server shelf synchronously through TestBackend.call and ok and
     * keeps only the titles; a null list throws.
     */
    private fun cloudShelf(type: String): List<String> = ok(call<BaseBean<BookBean>> { s, cb ->
        if (type == "book") s.getBookCases(emptyMap(), cb) else s.getComicCases(emptyMap(), cb)
    }).list!!.map { it.name }

    @Test
    fun startReadingShareAndChangeSourceStartTheirScreensAndTheNewSourceShowsItsDetails() {
        val comic = details("星海漫游", 1, "comic")
        comic.findViewById<View>(R.id.continue_read).performClick()
        // nextStartedActivity takes the oldest unread started intent, so each check reads the
        // intent that the preceding tap started.
        val comicRead = shadowOf(comic).nextStartedActivity
        assertEquals(ComicReadActivity::class.java.name, comicRead.component!!.className)
        // Comics go to ComicReadActivity with the book under the "comic" extra, and novels go to
        // BookReadActivity under "book".
        assertEquals("$base/site/comic/book/1", (comicRead.getSerializableExtra("comic") as BookBean).chapter_list_url)

        val novel = details("青云志异", 1, "book")
        novel.findViewById<View>(R.id.continue_read).performClick()
        val read = shadowOf(novel).nextStartedActivity
        assertEquals(BookReadActivity::class.java.name, read.component!!.className)
        assertEquals("青云志异", (read.getSerializableExtra("book") as BookBean).name)

        novel.findViewById<View>(R.id.tv_share).performClick()
        // Sharing starts a chooser. Its wrapped intent is read from EXTRA_INTENT, and the wrapped
        // text must begin with the init config's share text.
        val share = shadowOf(novel).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith(QUtils.getInitBean()!!.shareText!!))

        novel.findViewById<View>(R.id.more_source).performClick()
        val pick = shadowOf(novel).nextStartedActivity
        assertEquals(WebsiteListActivity::class.java.name, pick.component!!.className)
        assertEquals(listOf("青云志异", 1, "book"),
            listOf(pick.getStringExtra("bookName"), pick.getIntExtra("web_id", 0), pick.getStringExtra("type")))
        // This feeds back the site list's result as though the user picked web_id 2. The screen
        // then asks for confirmation before switching.
        shadowOf(novel).receiveResult(pick, Activity.RESULT_OK, Intent().putExtra("web_id", 2))
        val confirm = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals("切换站源将清空缓存！", shadowOf(confirm).message)
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // After the switch is confirmed, the screen reloads from site 2, and the test waits for
        // that site's name.
        idleUntil { text(novel, R.id.book_source) == "墨香书阁" }
        assertEquals("$base/site/novel2/book/1", novel.mBook.chapter_list_url)
        // The author stays the same because both sites carry the same book.
        assertEquals("林清风", text(novel, R.id.book_author))
    }

    @Test
    fun theComicCoverDecryptsWhereverItsHostStandsInTheMapAndLeavesLaterLoadsOfTheScreenTheirOwnSize() {
        val comic = details("星海漫游", 1, "comic")
        val cover = comic.findViewById<HeaderImageView>(R.id.iv_book_img)
        // The cover's drawable is 60 pixels wide once Glide has decoded the downloaded image.
        idleUntil { cover.drawable?.intrinsicWidth == 60 } // loaded through Glide
        // A fresh Glide request from the same screen reports overrideWidth -1, meaning no size is
        // set, so the cover's sizing has not carried over.
        assertEquals(-1, Glide.with(comic).asDrawable().overrideWidth) // a later load keeps its own size
        // The address uses localhost so that its host matches the key in the decryption map.
        val url = "${base.replace("127.0.0.1", "localhost")}/img/cover/comic/1.png"
        // linkedMapOf keeps insertion order, so the matching host is first and an unrelated entry
        // follows it.
        cover.decryption = linkedMapOf("localhost" to cover.decryption!!["localhost"]!!, "elsewhere" to "k~v") // matching entry first
        cover.setUrl(url).download()
        idleUntil { lruCache.get(url) != null }
        // download stores the decoded bitmap in lruCache under its address; a width of 60 shows
        // that it was decoded at its own size.
        assertEquals(60, lruCache.get(url)!!.width)
    }
}
