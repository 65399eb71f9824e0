/*
 * Robolectric tests for ReadHistoryActivity's three record pages: novel, comic and video. setUp
 * adds one read record per type through SqlDataUtils, and left() counts what remains of each type.
 * The first test opens each page's record in the matching activity. It also checks that clearing
 * after confirmation removes only that page's type, while declining removes nothing. The second
 * test sends the clear message through the handler registered under record_cartoon and expects
 * only comics to go. The third test deletes every record in the database, pulls each list and
 * checks that new records appear.
 */
package com.talnodex.yuelai.mine

import android.content.Intent
import android.widget.TextView
import com.talnodex.yuelai.R
import com.talnodex.yuelai.bean.BookBean
import com.talnodex.yuelai.comic.ui.ComicReadActivity
import com.talnodex.yuelai.read.ui.BookReadActivity
import com.talnodex.yuelai.ui.activity.ReadHistoryActivity
import com.talnodex.yuelai.ui.fragment.FragmentRecordBook
import com.talnodex.yuelai.ui.fragment.FragmentRecordCartoon
import com.talnodex.yuelai.ui.fragment.FragmentRecordVideo
import com.talnodex.yuelai.utils.QUtils
import com.talnodex.yuelai.utils.SqlDataUtils
import com.talnodex.yuelai.video.ui.VideoDetailsActivity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReadHistoryTest {
    /**
     * Runs before each test, so each starts with exactly one record of each type.
     */
    @Before
    fun setUp() {
        // as the readers record what was read (b_type 1 novel, 2 comic, 3 video)
        history(1, "青石问道", "第2章 入山", 1)
        history(2, "星海漫游", "第1话 启航", 0)
        history(3, "银河补给站", "第3集", 2)
    }

    private fun history(type: Int, name: String, chapter: String, index: Int) {
        val book = BookBean()
        book.web_id = 1
        book.book_read_type = type
        book.name = name
        book.new_chapter = chapter
        book.chapter_index = index
        // Read records store the chapter text and chapter_index. The video page passes that index
        // on as playIndex.
        SqlDataUtils.addReadHistory(book)
    }

    /**
     * Counts are given in type order 1, 2, 3. For example, after only novels are cleared the
     * result is [0, 1, 1].
     */
    private fun left() = (1..3).map { SqlDataUtils.selectReadHistory("$it").size }

    /**
     * Fails unless the next started activity is cls, and returns its intent for checking extras.
     */
    private fun started(activity: ReadHistoryActivity, cls: Class<*>): Intent {
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(cls.name, intent.component!!.className)
        return intent
    }

    @Test
    fun eachTabListsItsHistoryOpensTheRecordInItsReaderAndClearsOnlyItsTypeAfterAsking() {
        val activity = Robolectric.buildActivity(ReadHistoryActivity::class.java).setup().get()
        settle()
        // A single header button clears whichever page is showing.
        val clear = activity.findViewById<TextView>(R.id.top_right1_text)
        val books = page<FragmentRecordBook>(activity)
        assertEquals(listOf("青石问道"), names(books))
        tap(rows(books)[0])
        assertEquals("青石问道", (started(activity, BookReadActivity::class.java).getSerializableExtra("book") as BookBean).name)
        clear.performClick()
        settle()
        answerDialog(true)
        // Only the novel record is gone; the comic and video counts stay at 1.
        assertEquals(listOf(0, 1, 1), left())
        assertEquals(emptyList<String>(), names(books))

        tab(activity, 1).performClick()
        settle()
        val comics = page<FragmentRecordCartoon>(activity)
        assertEquals(listOf("星海漫游"), names(comics))
        tap(rows(comics)[0])
        assertEquals("星海漫游", (started(activity, ComicReadActivity::class.java).getSerializableExtra("comic") as BookBean).name)

        tab(activity, 2).performClick()
        settle()
        val videos = page<FragmentRecordVideo>(activity)
        assertEquals(listOf("银河补给站"), names(videos))
        tap(rows(videos)[0])
        val play = started(activity, VideoDetailsActivity::class.java)
        // The video record's chapter_index of 2 arrives as playIndex, and web_id 1 passes through.
        assertEquals(listOf("银河补给站", 1, 2), listOf(play.getStringExtra("name"), play.getIntExtra("web_id", 0), play.getIntExtra("playIndex", 0)))
        clear.performClick()
        settle()
        // Declining leaves the counts as they were after the first clear.
        answerDialog(false)
        assertEquals(listOf(0, 1, 1), left())
        clear.performClick()
        settle()
        answerDialog(true)
        // The second attempt is confirmed, so the video count drops to 0 while the comic record
        // stays.
        assertEquals(listOf(0, 1, 0), left())
    }

    @Test
    fun theVideoPageKeepsItsOwnHandlerSoTheComicPageClearsComics() {
        val activity = Robolectric.buildActivity(ReadHistoryActivity::class.java).setup().get()
        tab(activity, 1).performClick() // all three pages are up
        settle()
        // Sends message 3002 through the handler stored under record_cartoon, and the confirmation
        // dialog is answered. Only the comic count must drop, which shows the key still belongs to
        // the comic page.
        QUtils.handlers["record_cartoon"]!!.sendEmptyMessage(3002)
        settle()
        answerDialog(true)
        assertEquals(listOf(1, 0, 1), left())
    }

    @Test
    fun aReloadedEmptyHistoryDropsItsRowsAndTheNextPullShowsNewRecords() {
        val activity = Robolectric.buildActivity(ReadHistoryActivity::class.java).setup().get()
        tab(activity, 1).performClick() // all three pages are up
        settle()
        val pages = listOf(page<FragmentRecordBook>(activity), page<FragmentRecordCartoon>(activity), page<FragmentRecordVideo>(activity))
        (1..3).forEach { SqlDataUtils.delReadHistory(it) }
        // Each list is pulled to refresh it, so the rows shown before are dropped.
        pages.forEach { pull(it) }
        assertEquals(List(3) { emptyList<String>() }, pages.map { names(it) })

        history(1, "白鹿书院", "", 0) // nothing read or cached yet
        history(2, "星海漫游", "第1话 启航", 0)
        history(3, "银河补给站", "第3集", 2)
        pages.forEach { pull(it) }
        assertEquals(listOf(listOf("白鹿书院"), listOf("星海漫游"), listOf("银河补给站")), pages.map { names(it) })
        // A record with an empty chapter shows an empty chapter line.
        assertEquals("", rows(pages[0])[0].findViewById<TextView>(R.id.itemShelf_tv_chapter).text.toString())
    }
}
