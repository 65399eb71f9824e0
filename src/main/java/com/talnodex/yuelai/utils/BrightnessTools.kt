package com.talnodex.yuelai.utils

import android.app.Activity

/**
 * 当前窗口亮度，brightness 取 0-255。
 */
object BrightnessTools {
    fun setBrightness(activity: Activity, brightness: Int) {
        val lp = activity.window.attributes
        lp.screenBrightness = brightness / 255f
        activity.window.attributes = lp
    }
}
