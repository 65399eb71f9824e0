/*
 * Caches the pixel screen width, which stays 0 until init runs; the height is not cached and is
 * read from the given context on every call.
 */
package com.talnodex.yuelai.utils

import android.content.Context

/**
 * 屏幕尺寸(像素)，MyApplication 启动时 init。
 */
object ScreenUtils {
    @JvmField
    var dmWidth = 0

    fun init(context: Context) {
        val dm = context.resources.displayMetrics
        dmWidth = dm.widthPixels
    }

    fun getDmWidth(): Int {
        return dmWidth
    }

    //屏幕高度(像素)
    fun getHeight(context: Context): Int {
        return context.resources.displayMetrics.heightPixels
    }
}
