package com.talnodex.yuelai.comic.ui

import kotlin.jvm.internal.Ref

/**
 * Posted to the UI thread by ComicReadActivityGetReadContent2: shows the scraped images of its
 * chapter and caches them.
 */
class ComicReadActivityGetReadContent21(
    private val task: ComicReadActivityGetReadContent2,
    private val pics: Ref.ObjectRef<MutableList<String>>,
) : Runnable {
    override fun run() {
        task.activity.showImages(pics.element, task.toIndex, task.topY, task.index)
    }
}
