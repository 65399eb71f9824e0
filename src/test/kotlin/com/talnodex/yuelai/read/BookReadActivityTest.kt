/*
 * Drives the novel reader, BookReadActivity, through its views against the server's sample novel.
 * setUp points the app at the server and stores the book rules as the main screen does. The open
 * and tap helpers wait until the page counter shows text, which is the test's sign that a page has
 * loaded. The tests cover reading from the details page across chapters with the catalogue and
 * bookmarks, and downloading through CatchService and reading offline. They also cover the main
 * screen's message 3007 and how Page computes its last lines.
 */
package com.talnodex.yuelai.read

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.talnodex.yuelai.R
import com.talnodex.yuelai.StartFlow
import com.talnodex.yuelai.bean.BaseBean
import com.talnodex.yuelai.bean.BookBean
import com.talnodex.yuelai.bean.WebsiteRuleBean
import com.talnodex.yuelai.net.TestBackend
import com.talnodex.yuelai.net.TestBackend.call
import com.talnodex.yuelai.net.TestBackend.idleUntil
import com.talnodex.yuelai.net.TestBackend.ok
import com.talnodex.yuelai.read.bean.Page
import com.talnodex.yuelai.read.ui.BookReadActivity
import com.talnodex.yuelai.services.CatchService
import com.talnodex.yuelai.ui.activity.BookDetailsActivity
import com.talnodex.yuelai.ui.activity.ReadBookChapterActivity
import com.talnodex.yuelai.ui.fragment.FragmentDownload
import com.talnodex.yuelai.utils.CatchUtils
import com.talnodex.yuelai.utils.SqlDataUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class BookReadActivityTest {
    /**
     * The sample novel's title. Here it is both the details lookup name and the key for the
     * chapter cache, bookmarks and shelf.
     */
    private val bookName = "青云志异"
    // chapter 1 of the sample novel, over two pages of the site
    private val chapter1 = listOf(
        "青云山下起了雾，沈默背着竹篓，沿着石阶一级一级往上走。", "石阶尽头是一座破旧的山门，门匾上的字已经看不清了。",
        "门后走出一个白发老人，打量了他半晌，只说了一句：“进来吧。”", "沈默不知道，这一步迈过去，便再也回不了头。"
    )

    /**
     * Without the stored book rules the reader would have no rule for web_id 1.
     */
    @Before
    fun setUp() {
        TestBackend.point()
        // as MainActivity stores them
        CatchUtils.setAppRule("book", ok(call<BaseBean<WebsiteRuleBean>> { s, cb -> s.getWebRule(emptyMap(), cb) }).list!!)
    }

    /**
     * setup() takes the activity through create, start and resume; the wait then covers the
     * chapter fetch.
     */
    private fun open(intent: Intent): BookReadActivity {
        val reader = Robolectric.buildActivity(BookReadActivity::class.java, intent).setup().get()
        idleUntil { loaded(reader) }
        return reader
    }

    /**
     * The reader counts as loaded once tv_page shows any text.
     */
    private fun loaded(reader: Activity) = text(reader, R.id.tv_page) != ""
    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /**
     * The wait ends as soon as tv_page is non-empty, so it only holds the test back while the
     * reader leaves that counter empty.
     */
    private fun tap(reader: Activity, id: Int) {
        reader.findViewById<View>(id).performClick()
        idleUntil { loaded(reader) }
    }

    @Test
    fun readsFromTheDetailsPageByPageAndChapterWithCatalogueAndBookmarksAndSavesTheProgress() {
        // Opens the details page for the sample book on site 1 as a book.
        val details = Robolectric.buildActivity(
            BookDetailsActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), BookDetailsActivity::class.java)
                .putExtra("name", bookName).putExtra("web_id", 1).putExtra("type", "book")
        ).setup().get()
        // Waits until the details page has its chapter list URL; before that, continue-read has
        // nothing to open.
        idleUntil { details.mBook.chapter_list_url != "" }
        details.findViewById<View>(R.id.add_shelf).performClick()
        details.findViewById<View>(R.id.continue_read).performClick()
        // The reader gets the exact intent that the details page started.
        val reader = open(shadowOf(details).nextStartedActivity)

        // chapter 1 (both site pages), page after page, then on into chapter 2
        assertEquals("第一章 山门", text(reader, R.id.tv_chapter_name))
        val shown = StringBuilder()
        // The total comes from the part after the slash; "1/3" gives 3.
        val pages = text(reader, R.id.tv_page).substringAfter("/").toInt()
        // Each pass checks the counter, collects the page text with line breaks removed and turns
        // the page. The last turn leaves chapter 1.
        for (p in 1..pages) {
            assertEquals("$p/$pages", text(reader, R.id.tv_page))
            shown.append(text(reader, R.id.tv_content).replace("\n", ""))
            tap(reader, R.id.tv_next_page)
        }
        // All the pages together give chapter 1's text once, with nothing lost or repeated, even
        // though the chapter comes from two site pages.
        assertEquals(chapter1.joinToString(""), shown.toString())
        // The cache holds chapter index 0 as its lines joined by newlines.
        assertEquals(chapter1.joinToString("\n"), SqlDataUtils.selectChapterCache(bookName, 0))
        assertEquals("第二章 锈剑", text(reader, R.id.tv_chapter_name))
        // The next page after chapter 1's last page is chapter 2's first page.
        assertTrue(text(reader, R.id.tv_content).startsWith("老人递给他"))
        // Going back from chapter 2's first page lands on chapter 1's last page, not its first.
        tap(reader, R.id.tv_pre_page)
        assertEquals("第一章 山门", text(reader, R.id.tv_chapter_name))
        assertEquals("$pages/$pages", text(reader, R.id.tv_page))

        // the catalogue: chapter 3 picked there
        reader.findViewById<View>(R.id.tv_catalog).performClick()
        // The catalogue is started for a result; its intent carries the type and the book at the
        // chapter being read, index 0.
        val catalogue = shadowOf(reader).nextStartedActivityForResult
        assertEquals(ReadBookChapterActivity::class.java.name, catalogue.intent.component!!.className)
        assertEquals("book", catalogue.intent.getStringExtra("type"))
        assertEquals(0, (catalogue.intent.getSerializableExtra("data") as BookBean).chapter_index)
        // Returning chapter_index 2 makes the reader load the third chapter.
        shadowOf(reader).receiveResult(catalogue.intent, Activity.RESULT_OK, Intent().putExtra("chapter_index", 2))
        idleUntil { loaded(reader) }
        assertEquals("第三章 残经", text(reader, R.id.tv_chapter_name))

        // a bookmark on chapter 3, read again from the bookmark list, then deleted there
        tap(reader, R.id.tv_bookmark)
        // The bookmark is looked up by the book's web_url and name, so the probe BookBean sets
        // exactly those two fields.
        assertEquals(listOf(2), SqlDataUtils.selectAllBookmark(BookBean().apply { web_url = "${TestBackend.base}/site/novel"; this.name = bookName }).map { it.chapter_index })
        tap(reader, R.id.tv_pre_chapter)
        assertEquals("第二章 锈剑", text(reader, R.id.tv_chapter_name))
        reader.findViewById<View>(R.id.tv_bookmark_list).performClick()
        // Each entry in the bookmark list starts with the chapter name, followed by two spaces.
        var marks = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        assertEquals("第三章 残经", marks.adapter.getItem(0).toString().substringBefore("  "))
        // Clicking the bookmark jumps from chapter 2 back to chapter 3.
        marks.performItemClick(null, 0, 0)
        idleUntil { loaded(reader) }
        assertEquals("第三章 残经", text(reader, R.id.tv_chapter_name))
        reader.findViewById<View>(R.id.tv_bookmark_list).performClick()
        marks = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // A long click deletes the mark. The bookmark button then returns to its add label, since
        // this chapter has no mark left.
        marks.onItemLongClickListener.onItemLongClick(marks, null, 0, 0)
        assertEquals("加书签", text(reader, R.id.tv_bookmark))

        // leaving saves chapter and page to the shelf and the history
        reader.findViewById<View>(R.id.top_back).performClick()
        // top_back finishes the activity, and finishing is what writes the progress below.
        assertTrue(reader.isFinishing)
        // Compares name, latest chapter name, chapter index and page index in one list.
        val saved = { b: BookBean -> listOf(b.name, b.new_chapter, b.chapter_index, b.page_index) }
        // Type "1" is the book shelf. The continue-read step put exactly one row there, now at
        // chapter 3 (index 2), page 0.
        assertEquals(listOf(bookName, "第三章 残经", 2, 0), saved(SqlDataUtils.selectShelf("1")!!.single()))
        assertEquals(listOf(bookName, "第三章 残经", 2, 0), saved(SqlDataUtils.selectReadHistory("1").single()))
    }

    @Test
    fun theDownloadActionCachesEveryChapterForTheDownloadListAndTheReaderThenNeedsNoSite() {
        // book_read_type 1 and a chapter list URL let the reader open the book without the details
        // page.
        val book = BookBean().apply {
            this.name = bookName; web_id = 1; book_read_type = 1
            chapter_list_url = "${TestBackend.base}/site/novel/book/1"
        }
        val reader = open(Intent(RuntimeEnvironment.getApplication(), BookReadActivity::class.java).putExtra("book", book))
        reader.findViewById<View>(R.id.tv_download).performClick()
        // Robolectric only records started services, so the test checks the intent and then runs
        // CatchService with it by hand.
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        assertEquals(CatchService::class.java.name, started.component!!.className)
        assertEquals(bookName, started.getStringExtra("name"))
        // create() and then startCommand deliver the intent as the system would.
        Robolectric.buildService(CatchService::class.java, started).create().startCommand(0, 1)
        // The cache row for this book and type 1 gives the id that its chapter count is kept
        // under.
        val cacheId = SqlDataUtils.selectCacheByName(bookName, 1).id.toInt()
        // All three chapters must be cached before the reader is tried offline.
        idleUntil { SqlDataUtils.selectCacheChapterNum(cacheId) == 3 }
        assertTrue(SqlDataUtils.selectChapterCache(bookName, 2).startsWith("藏经阁里只剩一卷残经"))

        CatchUtils.setAppRule("book", emptyList()) // no rule: nothing can come from the site now
        // FragmentDownload is built and shown as an activity here.
        val download = Robolectric.buildActivity(FragmentDownload::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val list = download.findViewById<RecyclerView>(R.id.recyclerview)
        // The download list must show the title and the cached-chapter count, 3.
        assertTrue(StartFlow.shownTexts(list).containsAll(listOf(bookName, "已缓存3章")))
        list.findViewById<View>(R.id.itemShelf_root).performClick()
        // The row starts the reader for a result. With no rules stored, the reader must take
        // chapter 1 from the cache.
        val offline = open(shadowOf(download).nextStartedActivityForResult.intent)
        assertEquals("第一章 山门", text(offline, R.id.tv_chapter_name))
        assertTrue(text(offline, R.id.tv_content).replace("\n", "").startsWith(chapter1[0]))
    }

    @Test
    fun mainScreenMessage3007RestartsTheCacheServiceForTheNamedBook() {
        // StartFlow.toMain gives the main screen, whose handler gets message 3007 with arg1 0,
        // arg2 2 and the book name as obj.
        val main = StartFlow.toMain()
        main.handler.obtainMessage(3007, 0, 2, bookName).sendToTarget()
        shadowOf(Looper.getMainLooper()).idle()
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // Handling the message first stops CatchService and then starts it again with the same
        // name.
        assertEquals(CatchService::class.java.name, app.nextStoppedService.component!!.className)
        val started = app.nextStartedService
        assertEquals(CatchService::class.java.name, started.component!!.className)
        assertEquals(bookName, started.getStringExtra("name"))
    }

    @Test
    fun endLinesAreTheLastPagesLinesAndTheAdPageComesLast() {
        for ((size, from) in listOf(25 to 20, 20 to 10, 7 to 0)) {
            val page = Page()
            page.setLines((0 until size).map { "$it" })
            page.setCountLine(10, false)
            assertEquals((from until size).map { "$it" }, page.getEndLines())
            // Once the end lines are computed, the page index equals the page count.
            assertEquals(page.getCount(), page.getIndex())
            // With the ad flag on, getAdvEndIndex is called and must still leave the index equal
            // to the count.
            page.setCountLine(10, true)
            page.getAdvEndIndex()
            assertEquals(page.getCount(), page.getIndex())
        }
    }
}
