/*
 * Divides the pixel width by the density: 1080 px at density 3 gives 360 dp.
 */
package com.talnodex.yuelai.utils

import android.content.Context

/**
 * 广告尺寸用的屏幕宽度(dp)。
 */
object SjmUIUtils {
    fun getScreenWidthDp(context: Context): Float {
        val dm = context.resources.displayMetrics
        return dm.widthPixels / dm.density
    }
}
