/*
 * Runs through runOnUiThread when GetBookDirTask fails: closes the dialog, logs and toasts the
 * error, and, only when showResult is set, reveals the no_message view.
 */
package com.talnodex.yuelai.comic.ui

import android.view.View
import android.widget.RelativeLayout
import com.talnodex.yuelai.R
import com.talnodex.yuelai.utils.Logger
import com.talnodex.yuelai.utils.ToastUtils

internal class GetBookDirErrorTask(private val task: GetBookDirTask, private val e: Exception) :
    Runnable {
    override fun run() {
        task.activity.cloneDialog()
        Logger.i("ComicReadActivity", "获取异常" + e.toString())
        ToastUtils.showMessage(task.activity.mActivity, "获取异常，请刷新重试...")
        if(task.showResult){
            task.activity.findViewById<RelativeLayout>(R.id.no_message).visibility = View.VISIBLE
            task.activity.findViewById<RelativeLayout>(R.id.no_message).visibility = View.VISIBLE
        }
    }
}
