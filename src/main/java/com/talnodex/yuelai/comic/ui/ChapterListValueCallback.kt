/*
 * Turns the chapter list returned by the page's JavaScript into Chapter entries, appends them to
 * the activity's chapter data, then syncs the seek bar and the chapter cache.
 * ChapterListWebViewClient hands each script result here. The parsed entries, the chosen read URL
 * and the stored cache id all go into the same activity state that GetBookDirTask fills on its
 * jsoup path. When showResult is set, the book is cached before its chapters, and the saved
 * reading position is opened last.
 */
package com.talnodex.yuelai.comic.ui

import android.webkit.ValueCallback
import android.widget.SeekBar
import com.talnodex.yuelai.R
import com.talnodex.yuelai.bean.BookBean
import com.talnodex.yuelai.bean.Chapter
import com.talnodex.yuelai.utils.Logger
import com.talnodex.yuelai.utils.SqlDataUtils
import com.talnodex.yuelai.utils.ToastUtils
import org.json.JSONArray

internal class ChapterListValueCallback(private val client: ChapterListWebViewClient) :
    ValueCallback<String> {
    override fun onReceiveValue(result: String?) {
        // evaluateJavascript reports a script result of null or undefined as the text "null", so
        // in that case nothing is parsed or changed.
        if (result != "null") {
            try {
                val activity = client.loadTask.webTask.activity
                val chapterData = JSONArray(result)
                val chapters = ArrayList<Chapter>()
                val readPosition = activity.mComicData.read_xid
                val webRule = activity.mWebRule!!
                // Entries before chapter_list_xid are skipped, and each id is the entry's JSON
                // index: with chapter_list_xid 2 and five entries, ids 2, 3 and 4 are added.
                for (i in webRule.chapter_list_xid until chapterData.length()) {
                    val chapterObj = chapterData.getJSONObject(i)
                    // getString throws when an entry lacks url or name; the catch below then shows
                    // a toast, and chapters already added stay in mChapterData.
                    val strChapterUrl = chapterObj.getString("url")
                    val strChapterName = chapterObj.getString("name")
                    val chapter = Chapter()
                    chapter.name = strChapterName
                    chapter.chapter_url =
                        if (!strChapterUrl.contains("http")) webRule.url + strChapterUrl else strChapterUrl
                    chapter.id = i.toLong()
                    chapters.add(chapter)
                    activity.mChapterData!!.add(chapter)
                    // Index 0 always sets the read URL, so the read-position branch then finds it
                    // non-empty; the read-position entry only wins when the loop starts past 0 and
                    // no URL was saved before.
                    if (i == 0 || (i == readPosition && activity.mComicData.chapter_read_url == "")) {
                        activity.mComicData.chapter_read_url = chapter.chapter_url
                    }
                }
                if (activity.mChapterData!!.size > 0) {
                    val maxKey = activity.mChapterData!!.size - 1
                    // The max comes first, so the progress is not clamped to the old max. Clamped
                    // so a read position past the end lands on the last chapter.
                    activity.findViewById<SeekBar>(R.id.comic_seekBar).max = maxKey
                    activity.findViewById<SeekBar>(R.id.comic_seekBar).progress = readPosition.coerceAtMost(maxKey)

                    //加入缓存

                    val bookData = BookBean()
                    // Type 2 is the same value the lookup in the else branch filters on.
                    bookData.book_read_type = 2
                    bookData.web_url = webRule.name
                    bookData.web_id = activity.mComicData.web_id
                    bookData.name = activity.mComicData.name
                    bookData.book_img = activity.mComicData.comicPic
                    if (client.loadTask.webTask.showResult) {
                        val cacheId = SqlDataUtils.addCacheBook(bookData);
                        //先缓存书再保存章节
                        if (cacheId > 0) {
                            activity.mComicData.id = cacheId.toLong();
                            activity.addCacheChapter(cacheId)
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
                if (client.loadTask.webTask.showResult) {
                    Logger.i("ComicReadActivity-mChapterDatasize", activity.mChapterData!!.size.toString())
                    // Opening the saved chapter and page touches views, so it runs on the UI
                    // thread, only once chapters exist and carry their cache ids.
                    activity.runOnUiThread {
                        if (activity.mChapterData!!.size > 0) {
                            activity.getReadContent(readPosition, activity.mComicData.read_page)
                        }
                    }
                }
            } catch (e: Exception) {
                client.loadTask.webTask.activity.runOnUiThread {
                    ToastUtils.showMessage(
                        client.loadTask.webTask.activity.mActivity,
                        "获取阅读章节列表异常..."
                    )
                }
            }
        }

    }
}
