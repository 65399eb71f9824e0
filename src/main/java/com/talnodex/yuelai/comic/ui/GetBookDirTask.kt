/*
 * Loads a comic's chapter list by fetching the chapter page with the rule's headers and selecting
 * entries with jsoup. The entries are appended to the activity's chapter data, and then the seek
 * bar and the cache are synced. The rule data is refreshed first, and the old cache is dropped
 * when the stored source differs from the rule. A standby selector backs up the primary one, and
 * order flags choose between page order and a reversed copy. Failures post GetBookDirErrorTask to
 * the UI thread.
 */
package com.talnodex.yuelai.comic.ui

import android.widget.SeekBar
import com.talnodex.yuelai.R
import com.talnodex.yuelai.bean.BookBean
import com.talnodex.yuelai.bean.Chapter
import com.talnodex.yuelai.utils.Logger
import com.talnodex.yuelai.utils.SqlDataUtils
import com.talnodex.yuelai.utils.WebDataUtils
import org.jsoup.nodes.Document
import org.jsoup.select.Elements

/**
 * 获取目录任务
 */
internal class GetBookDirTask(
    val activity: ComicReadActivity,
    val showResult: Boolean,
) : Runnable {
    override fun run() {
        try {
            val webRule = activity.mWebRule!!
            WebDataUtils.getWebDataByRule(webRule, activity.mBookData.name, activity.mBookData)
            //删除之前缓存
            if (activity.mBookData.web_id != 0 && activity.mBookData.web_id != webRule.id) {
                SqlDataUtils.deleteCacheBook(activity.mBookData.id.toInt())
            }
            activity.initParameter()
            SqlDataUtils.selectBookIsNot2(activity.mComicData.name, 2, activity.mComicData.web_id)
            SqlDataUtils.updateShelfById(activity.mBookData)
            // Builds the Document from chapter_url with the rule's header map; header!! throws
            // when the rule has none, which lands in the catch.
            val doc: Document = WebDataUtils.setHttpHeader(
                activity.mComicData.chapter_url,
                webRule.header!!,
                webRule.chapter_list_rule
            )
            Logger.d("ComicReadActivity", "name: ${activity.mComicData.name}章节地址：" + activity.mComicData.chapter_url)
            var chapterLs = doc.select(webRule.chapter_list_rule)
            var chapterReverse: Elements
            // Leading entries the loop below skips: only the lists in page order still hold the
            // chapter_list_xid ones, the reversed copies have left them out.
            var skip = 0
            if (chapterLs.isEmpty()) {
                chapterLs = doc.select(webRule.chapter_list_rule_standby)
                chapterReverse = Elements()
                // The reversed copy runs from the last entry down to chapter_list_xid, so it
                // already leaves the leading entries out; when size - 1 is below chapter_list_xid
                // the range is empty.
                for (i in chapterLs.size - 1 downTo webRule.chapter_list_xid) {
                    chapterReverse.add(chapterLs[i])
                }
                //备用列表按后台要求正反序
                if (webRule.backup_chapter_order != "false") {
                    chapterReverse = chapterLs
                    skip = webRule.chapter_list_xid
                }
            } else {
                chapterReverse = Elements()
                for (i in chapterLs.size - 1 downTo webRule.chapter_list_xid) {
                    chapterReverse.add(chapterLs[i])
                }
                // Only the exact string "false" keeps the reversed copy; any other flag, empty
                // included, switches to page order and sets skip.
                if (webRule.chapter_get_order != "false") {
                    chapterReverse = chapterLs
                    skip = webRule.chapter_list_xid
                }
            }
            chapterLs = chapterReverse
            val chapters = ArrayList<Chapter>()
            val readPosition = activity.mComicData.read_xid
            // Starts after the chapters already held, offset by the skipped leading entries, so a
            // refresh only appends. Each chapter id is its index in chapterLs.
            for (i in activity.mChapterData!!.size + skip until chapterLs.size) {
                // Example: with 6 entries in page order and chapter_list_xid 1, a first load with
                // none held runs i from 1 to 5, giving ids 1 to 5; a later refresh that finds 6
                // entries adds nothing.
                val chapter = Chapter()
                chapter.name = chapterLs[i].select(webRule.chapter_url_rule).text()
                val strChapterUrl = WebDataUtils.getComicImg(chapterLs[i], webRule.chapter_url_rule)
                chapter.chapter_url =
                    if (!strChapterUrl.contains("http")) webRule.url + strChapterUrl else strChapterUrl
                chapter.id = i.toLong()
                chapters.add(chapter)
                activity.mChapterData!!.add(chapter)
                // This is the same read-URL choice as the WebView path: index 0 sets it first, so
                // the read-position entry only wins when the loop starts past 0 and no URL was
                // saved.
                if (i == 0 || (i == readPosition && activity.mComicData.chapter_read_url == "")) {
                    activity.mComicData.chapter_read_url = chapter.chapter_url
                }
            }
            if (showResult) {
                Logger.i("ComicReadActivity-mChapterDatasize", activity.mChapterData!!.size.toString())
                activity.runOnUiThread(GetBookDirUiTask(this, readPosition))
            }
            if (activity.mChapterData!!.size > 0) {
                val maxKey = activity.mChapterData!!.size - 1
                val comicSeekBar: SeekBar = activity.findViewById(R.id.comic_seekBar)
                // The max comes first, so the progress is not clamped to the old max. Clamped so a
                // read position past the end lands on the last chapter.
                activity.findViewById<SeekBar>(R.id.comic_seekBar).max = maxKey
                comicSeekBar.progress = readPosition.coerceAtMost(maxKey)

                val bookData = BookBean()
                bookData.book_read_type = 2
                bookData.web_url = webRule.name
                bookData.web_id = activity.mComicData.web_id
                bookData.name = activity.mComicData.name
                bookData.book_img = activity.mComicData.comicPic
                // With showResult, the book is added to the cache and its new id becomes
                // mComicData.id before chapters are cached under it. Otherwise chapters go under
                // the existing entry found by name, type 2 and web_id, and nothing is cached when
                // that id is not positive.
                if (showResult) {
                    //加入缓存
                    val shelfId = SqlDataUtils.addCacheBook(bookData);
                    if (shelfId > 0) {
                        activity.mComicData.id = shelfId.toLong();
                        activity.addCacheChapter(shelfId)
                    }
                } else {
                    val book = SqlDataUtils.selectCacheByName2(
                        activity.mComicData.name,
                        2,
                        activity.mComicData.web_id
                    )
                    if (book.id > 0) {
                        activity.addCacheChapter(book.id.toInt())
                    }
                }
            }
        } catch (e: Exception) {
            activity.runOnUiThread(GetBookDirErrorTask(this, e))
        }
    }
}
