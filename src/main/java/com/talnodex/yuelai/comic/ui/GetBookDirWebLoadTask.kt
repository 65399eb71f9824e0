/*
 * Loads the comic's chapter_url into a WebView whose ChapterListWebViewClient reads the chapter
 * list once the page finishes.
 */
package com.talnodex.yuelai.comic.ui

import com.talnodex.yuelai.utils.WebDataUtilsNew

internal class GetBookDirWebLoadTask(val webTask: GetBookDirWebTask) : Runnable {
    override fun run() {
        WebDataUtilsNew.getHttpDomByWebView(
            webTask.activity,
            webTask.activity.mComicData.chapter_url,
            ChapterListWebViewClient(this)
        )
    }
}
