/*
 * Reads the display's pixel width and height once, at construction; getInstance builds a new
 * object on every call, so the metrics are read again each time.
 */
package com.talnodex.yuelai.utils

import android.content.Context

/**
 * 屏幕宽高(像素)。
 */
class ScreenSizeUtils private constructor(context: Context) {
    val screenWidth: Int
    val screenHeight: Int

    init {
        val dm = context.resources.displayMetrics
        screenWidth = dm.widthPixels
        screenHeight = dm.heightPixels
    }

    companion object {
        fun getInstance(context: Context): ScreenSizeUtils {
            return ScreenSizeUtils(context)
        }
    }
}
