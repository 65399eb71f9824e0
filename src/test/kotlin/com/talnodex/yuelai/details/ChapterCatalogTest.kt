/*
 * Tests the chapter directory opened from the details screen and the reader's catalogue, each for
 * a novel and a comic from site 1. openDirectory taps the directory entry on a loaded details
 * screen, launches the started intent as a ChapterDirActivity and waits for the chapter count.
 * catalogue launches ReadBookChapterActivity with the book and type. Rows are tapped through
 * tapRow, which first waits for the row to be laid out. The last test changes site rules in place
 * through CatchUtils.getOneRule, and setUp reloads the rules before every test.
 */
package com.talnodex.yuelai.details

import android.app.Activity
import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.talnodex.yuelai.R
import com.talnodex.yuelai.bean.BookBean
import com.talnodex.yuelai.comic.ui.ComicReadActivity
import com.talnodex.yuelai.details.Screens.base
import com.talnodex.yuelai.details.Screens.details
import com.talnodex.yuelai.details.Screens.idleUntil
import com.talnodex.yuelai.details.Screens.text
import com.talnodex.yuelai.read.ui.BookReadActivity
import com.talnodex.yuelai.ui.activity.ChapterDirActivity
import com.talnodex.yuelai.ui.activity.ReadBookChapterActivity
import com.talnodex.yuelai.ui.view.VerticalSeekBar
import com.talnodex.yuelai.utils.CatchUtils
import com.talnodex.yuelai.utils.SqlDataUtils
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The chapter directory (from the details screen) and the readers' catalogue (ReadBookChapterActivity, request 206). */
@RunWith(RobolectricTestRunner::class)
class ChapterCatalogTest {
    @Before
    fun setUp() = Screens.appStarted()

    /**
     * Also returns the started intent, so a test can relaunch the directory with a changed book;
     * the expected count defaults to three chapters.
     */
    private fun openDirectory(name: String, type: String, sum: String = "共3章"): Pair<ChapterDirActivity, Intent> {
        val details = details(name, 1, type)
        details.findViewById<View>(R.id.tv_hint_3).performClick()
        val open = shadowOf(details).nextStartedActivity
        val dir = Robolectric.buildActivity(ChapterDirActivity::class.java, open).setup().get()
        idleUntil { text(dir, R.id.chapter_tv_sum) == sum }
        return dir to open
    }

    private fun catalogue(book: BookBean, type: String) = Robolectric.buildActivity(ReadBookChapterActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), ReadBookChapterActivity::class.java).putExtra("data", book).putExtra("type", type)).setup().get()

    private fun tapRow(list: RecyclerView, row: Int) {
        // A row's view holder exists only after the RecyclerView has laid the row out, and that
        // happens on the main looper.
        idleUntil { list.findViewHolderForAdapterPosition(row) != null }
        list.findViewHolderForAdapterPosition(row)!!.itemView.performClick()
    }

    @Test
    fun theDirectoryListsAndCachesTheSitesChaptersAndOpensTheReaderAtTheTappedOne() {
        for ((name, type, site) in listOf(Triple("青云志异", "book", "novel"), Triple("星海漫游", "comic", "comic"))) {
            val (dir, _) = openDirectory(name, type)
            val links = (1..3).map { "$base/site/$site/chapter/1/$it" }
            // Opening the directory caches the book (1 for a novel, 2 for a comic, site 1) and its
            // chapters; the cached chapter addresses must match the site's, in order.
            val cached = SqlDataUtils.selectCacheByName2(name, if (type == "book") 1 else 2, 1)
            assertEquals(links, SqlDataUtils.selectChapterCacheList(cached.id.toInt()).map { it.chapter_url })

            tapRow(dir.findViewById(R.id.chapter_rv), 1)
            val read = shadowOf(dir).nextStartedActivity
            val reader = if (type == "book") BookReadActivity::class.java else ComicReadActivity::class.java
            assertEquals(reader.name, read.component!!.className)
            val book = read.getSerializableExtra(type) as BookBean
            // Tapping row 1 opens the reader at index 1 with the second chapter's address.
            assertEquals(listOf<Any>(1, links[1]), listOf<Any>(book.chapter_index, book.chapter_url))
        }
    }

    @Test
    fun theSortToggleReversesTheRowsTheFastScrollBarShowsAndCachedChaptersShowWithoutTheSite() {
        val (dir, open) = openDirectory("青云志异", "book")
        val list = dir.findViewById<RecyclerView>(R.id.chapter_rv)
        val seek = dir.findViewById<VerticalSeekBar>(R.id.verSeek)
        idleUntil { seek.visibility == View.VISIBLE }
        val last = (list.layoutManager as LinearLayoutManager).findLastVisibleItemPosition()
        // The fast-scroll bar's max and progress both equal 3 minus the last visible position; if
        // all three rows show, last is 2 and both are 1.
        assertEquals(listOf(3 - last, 3 - last), listOf(seek.max, seek.progress))

        // After the toggle, row 0 is the third chapter, so the reader opens at index 2.
        dir.findViewById<View>(R.id.chapter_layout_sort).performClick()
        assertEquals("倒序", text(dir, R.id.chapter_tv_sort))
        tapRow(list, 0)
        assertEquals(2, (shadowOf(dir).nextStartedActivity.getSerializableExtra("book") as BookBean).chapter_index)

        // Only the chapter list address changes, to one where no server is expected to answer; the
        // chapters still shown come from the cache.
        val offline = (open.getSerializableExtra("data") as BookBean).apply { chapter_list_url = "http://127.0.0.1:1/none" }
        val again = Robolectric.buildActivity(ChapterDirActivity::class.java, Intent(open).putExtra("data", offline)).setup().get()
        idleUntil { text(again, R.id.chapter_tv_sum) == "共3章" }
        tapRow(again.findViewById(R.id.chapter_rv), 2)
        assertEquals("$base/site/novel/chapter/1/3",
            (shadowOf(again).nextStartedActivity.getSerializableExtra("book") as BookBean).chapter_url)
    }

    @Test
    fun theReadersCatalogueListsTheChaptersAndATapReturnsItsIndex() {
        for ((name, type) in listOf("青云志异" to "book", "星海漫游" to "comic")) {
            val book = details(name, 1, type).mBook
            SqlDataUtils.addCacheBook(book) // the reader keeps the book's cache row before it opens its catalogue
            val catalogue = catalogue(book, type)
            idleUntil { text(catalogue, R.id.tv_chapter_num) == "共3章" }
            // The comic list is switched to newest first here, so its row 0 returns index 2, while
            // the novel's row 0 returns index 0.
            if (type == "comic") {
                catalogue.findViewById<View>(R.id.tv_chapter_bottom).performClick() // newest first
            }
            tapRow(catalogue.findViewById(R.id.rv_chapter), 0)
            assertEquals(Activity.RESULT_OK, shadowOf(catalogue).resultCode)
            // A default of -1 makes a missing extra fail instead of passing as index 0.
            assertEquals(if (type == "book") 0 else 2, shadowOf(catalogue).resultIntent.getIntExtra("chapter_index", -1))
        }
    }

    @Test
    fun aReversedRuleSkipsItsLeadingEntriesOnceAndACatalogueThatCannotBeReadSaysSo() {
        for (type in listOf("book", "comic")) {
            // Both site-1 rules are set to reversed order with chapter_list_xid 1; both lists then
            // show two of the three chapters.
            CatchUtils.getOneRule(1, type).apply { chapter_get_order = "false"; chapter_list_xid = 1 }
        }
        openDirectory("星海漫游", "comic", "共2章")
        val catalogue = catalogue(details("青云志异", 1, "book").mBook, "book")
        idleUntil { text(catalogue, R.id.tv_chapter_num) == "共2章" }
        // The refresh below reloads with this broken rule.
        CatchUtils.getOneRule(1, "book").chapter_list_rule = "li[" // a selector jsoup cannot parse
        catalogue.findViewById<View>(R.id.tv_refresh).performClick()
        // Failure is reported only through the toast, so the test waits for that text.
        idleUntil { ShadowToast.getTextOfLatestToast() == "获取列表异常" }
    }
}
