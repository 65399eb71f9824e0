package com.talnodex.yuelai.comic.ui

/**
 * Runs on the UI thread once GetBookDirTask has built the catalogue: opens the saved chapter at
 * the saved page, as the WebView catalogue path does.
 */
internal class GetBookDirUiTask(private val task: GetBookDirTask, private val readPosition: Int) : Runnable {
    override fun run() {
        val activity = task.activity
        if (activity.mChapterData!!.size > 0) {
            activity.getReadContent(readPosition, activity.mComicData.read_page)
        }
    }
}
