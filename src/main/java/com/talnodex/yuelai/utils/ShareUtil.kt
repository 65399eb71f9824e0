/*
 * Opens the system share chooser with a single plain-text message.
 */
package com.talnodex.yuelai.utils

import android.app.Activity
import android.content.Intent

object ShareUtil {
    //系统分享：文案与链接一起作为纯文本
    fun shareText(activity: Activity, text: String?, url: String?) {
        // Null and empty parts are dropped, so ("书名", null) shares just "书名", and when both are
        // present they are joined with a newline.
        val content = listOf(text ?: "", url ?: "").filter { it != "" }.joinToString("\n")
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_TEXT, content)
        activity.startActivity(Intent.createChooser(intent, "分享到"))
    }
}
