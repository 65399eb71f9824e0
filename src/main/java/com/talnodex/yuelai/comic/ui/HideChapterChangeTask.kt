package com.talnodex.yuelai.comic.ui

import android.view.View
import com.talnodex.yuelai.R

/**
 * Posted one second after the chapter seek bar is released: hides the chapter preview.
 */
class HideChapterChangeTask(
    private val listener: ChapterSeekBarListener
) : Runnable {
    override fun run() {
        listener.activity.findViewById<View>(R.id.chapter_change_layout).visibility = View.GONE
    }
}
