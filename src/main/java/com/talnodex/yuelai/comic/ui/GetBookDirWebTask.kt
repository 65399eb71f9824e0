/*
 * This is the WebView variant of the chapter-list load. It refreshes the rule data, drops the old
 * cache when the stored source differs from the rule, and resets the activity's parameters. It
 * then posts GetBookDirWebLoadTask to myHandler, so the page load runs on that handler's thread.
 */
package com.talnodex.yuelai.comic.ui

import android.os.Handler
import com.talnodex.yuelai.utils.Logger
import com.talnodex.yuelai.utils.SqlDataUtils
import com.talnodex.yuelai.utils.WebDataUtils

internal class GetBookDirWebTask(
    val activity: ComicReadActivity,
    private val myHandler: Handler
    , val showResult: Boolean
) : Runnable {
    override fun run() {
        val webRule = activity.mWebRule!!
        WebDataUtils.getWebDataByRule(webRule, activity.mBookData.name, activity.mBookData)
        //删除之前缓存
        if (activity.mBookData.web_id != 0 && activity.mBookData.web_id != webRule.id) {
            SqlDataUtils.deleteCacheBook(activity.mBookData.id.toInt())
        }
        activity.initParameter()
        Logger.d("ComicReadActivity", "name: ${activity.mComicData.name}章节地址：" + activity.mComicData.chapter_url)
        myHandler.post(GetBookDirWebLoadTask(this))
    }
}
