/*
 * Robolectric tests for the download manager activity, using the shared helpers in this package.
 * The cache helper writes a book and its chapter rows through SqlDataUtils as the readers do. For
 * comics, glideFile puts page images into Glide's disk cache. The first test checks that the novel
 * page lists only books with a cached chapter, opens the reader and deletes only after the dialog
 * is confirmed. It also checks that deleting comics removes their image rows and Glide's files.
 * The second test checks which page editing reaches after Discover's video tab has been saved.
 */
package com.talnodex.yuelai.mine

import android.view.View
import android.widget.TextView
import com.bumptech.glide.Glide
import com.talnodex.yuelai.R
import com.talnodex.yuelai.bean.BookBean
import com.talnodex.yuelai.bean.ChapterCacheBean
import com.talnodex.yuelai.bean.ComicBean
import com.talnodex.yuelai.comic.ui.ComicReadActivity
import com.talnodex.yuelai.decipherimag.EncryptedSrcDataBean
import com.talnodex.yuelai.net.TestBackend
import com.talnodex.yuelai.read.ui.BookReadActivity
import com.talnodex.yuelai.ui.fragment.FragmentDownload
import com.talnodex.yuelai.ui.fragment.FragmentDownloadBook
import com.talnodex.yuelai.ui.fragment.FragmentDownloadComic
import com.talnodex.yuelai.utils.CatchUtils
import com.talnodex.yuelai.utils.SqlDataUtils
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DownloadTest {
    /** A book as the readers cache it, with [cached] of its [chapters] chapters stored; returns the chapter rows. */
    private fun cache(type: Int, name: String, chapters: Int, cached: Int): List<Int> {
        // The site URL ends in novel when type is 1 and comic otherwise. The chapter URLs are
        // built from it.
        val book = BookBean()
        book.web_id = 1
        book.web_url = TestBackend.base + "/site/" + (if (type == 1) "novel" else "comic")
        book.book_read_type = type
        book.name = name
        // The returned id becomes each chapter's b_id, which links the chapters to this book.
        val id = SqlDataUtils.addCacheBook(book)
        // Chapter names count from 1, while URLs and c_index count from 0. For example, chapters =
        // 2 and cached = 1 gives 第1章 at index 0 with body text, and 第2章 at index 1 without.
        return (0 until chapters).map {
            val chapter = ChapterCacheBean()
            chapter.b_id = id
            chapter.c_name = "第${it + 1}章"
            chapter.url = book.web_url + "/$it"
            chapter.c_index = it
            // The row id is returned, so callers can point image rows or state updates at a
            // chapter.
            val row = SqlDataUtils.addCacheList(chapter).toInt()
            if (it < cached) SqlDataUtils.updateChapterCache(row, "正文")
            row
        }
    }

    /** Fetches an image into Glide's disk cache as the comic download does; returns the cached file. */
    private fun glideFile(url: String): File {
        // Glide's blocking get() is called on a worker thread rather than the main thread. The
        // main looper keeps being idled while the thread is alive, so any work Glide posts there
        // can run.
        var file: File? = null
        val t = Thread {
            // The model is an EncryptedSrcDataBean, the same type the comic download loads with.
            file = Glide.with(RuntimeEnvironment.getApplication()).downloadOnly().load(EncryptedSrcDataBean(url)).submit().get()
        }
        t.start()
        TestBackend.idleUntil { !t.isAlive }
        // If the thread threw, file stays null and the !! fails here.
        return file!!
    }

    /**
     * This header label is the edit toggle. It reads 编辑 normally and 取消 in edit mode.
     */
    private fun edit(activity: FragmentDownload) = activity.findViewById<TextView>(R.id.top_right1_text)

    @Test
    fun downloadsListCachedBooksOpenThemAndDeleteTheSelectedAfterAskingWithTheComicsImageFiles() {
        TestBackend.point()
        // This book has two chapters, one of them cached, so it shows up with 已缓存1章.
        cache(1, "青石问道", 2, 1)
        // This book has no cached chapter, and the novel list is expected to leave it out.
        cache(1, "未缓存", 1, 0)
        // a comic chapter whose two pages were downloaded (cache_comic_img rows + Glide's files)
        val comicChapter = cache(2, "星海漫游", 1, 0)[0]
        // The comic is the only type-2 cache book, so the first row is the one.
        val comicId = SqlDataUtils.selectAllCacheBook(2)[0].id.toInt()
        val urls = (1..2).map { "${TestBackend.base}/img/comic/1/1/$it.png" }
        SqlDataUtils.updateComicChapterState(comicChapter, "2")
        urls.forEachIndexed { i, url ->
            val img = ComicBean()
            img.mid = comicId
            img.zid = comicChapter
            img.read_page = i
            img.comicPic = url
            SqlDataUtils.addComicImg(img)
        }
        urls.forEach { SqlDataUtils.setComicImgState(it) }
        // The files must exist now; otherwise the deletion check at the end would prove nothing.
        val files = urls.map { glideFile(it) }
        assertTrue(files.all { it.isFile })

        val activity = Robolectric.buildActivity(FragmentDownload::class.java).setup().get()
        settle()
        val books = page<FragmentDownloadBook>(activity)
        assertEquals(listOf("青石问道"), names(books))
        assertEquals("已缓存1章", rows(books)[0].findViewById<TextView>(R.id.itemShelf_tv_chapter).text.toString())
        tap(rows(books)[0])
        val read = shadowOf(activity).nextStartedActivity
        assertEquals(BookReadActivity::class.java.name, read.component!!.className)
        assertEquals("青石问道", (read.getSerializableExtra("book") as BookBean).name)

        // Edit mode changes the label and shows the delete bar. After that, a tap on a row selects
        // it instead of opening the reader.
        tap(edit(activity))
        assertEquals("取消", edit(activity).text.toString())
        assertEquals(View.VISIBLE, books.rootView.findViewById<View>(R.id.edit_layout_layout).visibility)
        tap(rows(books)[0])
        books.rootView.findViewById<View>(R.id.tv_delete).performClick()
        // Declining leaves both cache books in place.
        answerDialog(false)
        assertEquals(2, SqlDataUtils.selectAllCacheBook(1).size)
        books.rootView.findViewById<View>(R.id.tv_delete).performClick()
        answerDialog(true)
        // Only the listed book is deleted. The unlisted 未缓存 stays in the database, and edit mode
        // ends.
        assertEquals(listOf("未缓存"), SqlDataUtils.selectAllCacheBook(1).map { it.name })
        assertEquals(emptyList<String>(), names(books))
        assertEquals("编辑", edit(activity).text.toString())

        tab(activity, 1).performClick()
        settle()
        val comics = page<FragmentDownloadComic>(activity)
        assertEquals(listOf("星海漫游"), names(comics))
        tap(rows(comics)[0])
        val comic = shadowOf(activity).nextStartedActivity
        assertEquals(ComicReadActivity::class.java.name, comic.component!!.className)
        assertEquals("星海漫游", (comic.getSerializableExtra("comic") as BookBean).name)

        tap(edit(activity))
        // tv_all selects every row, so the delete covers the comic.
        comics.rootView.findViewById<View>(R.id.tv_all).performClick()
        comics.rootView.findViewById<View>(R.id.tv_delete).performClick()
        answerDialog(true)
        // The test waits until the label is back to 编辑 before checking rows, image records and
        // files.
        TestBackend.idleUntil { edit(activity).text.toString() == "编辑" }
        settle()
        assertEquals(0, SqlDataUtils.selectAllCacheBook(2).size)
        assertEquals(0, SqlDataUtils.getComicImg(comicChapter).image!!.size)
        assertTrue(files.none { it.exists() })
        assertEquals(emptyList<String>(), names(comics))
    }

    @Test
    fun aSavedVideoTabFromDiscoverOpensTheDownloadsOnTheNovelsWhichEditingReaches() {
        // Editing on the download screen is expected to act on the novel page even when the saved
        // choice is video.
        CatchUtils.setAppParams(2) // 影视 picked in Discover
        val activity = Robolectric.buildActivity(FragmentDownload::class.java).setup().get()
        settle()
        tap(edit(activity))
        assertEquals(View.VISIBLE, page<FragmentDownloadBook>(activity).rootView.findViewById<View>(R.id.edit_layout_layout).visibility)
    }
}
