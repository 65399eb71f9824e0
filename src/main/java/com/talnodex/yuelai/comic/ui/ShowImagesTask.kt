/*
 * Passes the image list and the read task's toIndex, topY and index to showImages.
 */
package com.talnodex.yuelai.comic.ui

internal class ShowImagesTask(private val task: ReadContentTask, private val imageList: List<String>) : Runnable {
    override fun run() {
        task.activity.showImages(imageList, task.toIndex, task.topY, task.index)
    }
}
