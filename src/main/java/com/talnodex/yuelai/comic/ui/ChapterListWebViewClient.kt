/*
 * Once the chapter page finishes loading, runs the rule's chapter-list script in it and hands the
 * result to ChapterListValueCallback.
 */
package com.talnodex.yuelai.comic.ui

import android.webkit.WebView
import android.webkit.WebViewClient

internal class ChapterListWebViewClient(val loadTask: GetBookDirWebLoadTask) : WebViewClient() {
    override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)
        val webRule = loadTask.webTask.activity.mWebRule!!
        view.evaluateJavascript(
            "javascript:" + webRule.chapter_list_javascript,
            ChapterListValueCallback(this)
        )
    }
}
