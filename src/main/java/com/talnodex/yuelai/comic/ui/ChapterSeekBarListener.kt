/*
 * Drives chapter jumps in the comic reader from a seek bar. While the user drags, it shows a
 * preview of the target chapter's name and position. On release it starts loading that chapter and
 * hides the preview one second later.
 */
package com.talnodex.yuelai.comic.ui

import android.os.Handler
import android.view.View
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import com.talnodex.yuelai.R
import com.talnodex.yuelai.utils.Logger

class ChapterSeekBarListener (
    val activity: ComicReadActivity
) :SeekBar.OnSeekBarChangeListener{
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        try {
            Logger.i("comic_seekBar", progress.toString())
            // The progress value is used directly as the zero-based chapter index. Both fields are
            // updated so the saved reading position follows the bar.
            activity.now_chapterId = progress
            activity.mComicData.read_xid = progress
            val chapterChangeName =
                activity.findViewById<TextView>(R.id.change_name)
            chapterChangeName.text = activity.mChapterData!![progress].name
            val chapterIndexView =
                activity.findViewById<TextView>(R.id.chapter_index)
            // Shows a one-based position, e.g. progress 4 over 20 chapters shows "5/20".
            chapterIndexView.text = "${progress + 1}/${activity.mChapterData!!.size}"
            Logger.e("TAG", "onProgressChanged: $progress")
        } catch (e: Exception) {
            Logger.i("onProgressChanged", "数据设置异常$e")
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {
        val chapterChangeLayout =
            activity.findViewById<LinearLayout>(R.id.chapter_change_layout)
        chapterChangeLayout.visibility = View.VISIBLE

    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
        // A Handler made with no Looper binds to the calling thread, here the thread that delivers
        // the seek bar callbacks.
        val handler = Handler()
        handler.postDelayed(
            HideChapterChangeTask(this),
            1000
        ) //延时一秒

        // The loading dialog is shown before setChapterCacheData starts loading the chosen
        // chapter.
        activity.showLoadDialog()
        activity.setChapterCacheData(3)
    }
}
