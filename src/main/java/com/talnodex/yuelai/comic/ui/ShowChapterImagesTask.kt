package com.talnodex.yuelai.comic.ui

/**
 * Posted to the UI thread by ReadChapterImagesTask: shows the scraped images of its
 * chapter and caches them.
 */
class ShowChapterImagesTask(
    private val task: ReadChapterImagesTask,
    private val pics: List<String>,
) : Runnable {
    override fun run() {
        task.activity.showImages(pics, task.toIndex, task.topY, task.index)
    }
}
