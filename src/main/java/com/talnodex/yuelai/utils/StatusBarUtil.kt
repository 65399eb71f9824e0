/*
 * Sets the status bar colour and the systemUiVisibility flags so content draws beneath a
 * transparent status bar. LAYOUT_STABLE keeps the layout from shifting when the bar is shown or
 * hidden.
 */
package com.talnodex.yuelai.utils

import android.app.Activity
import android.graphics.Color
import android.view.View

/**
 * 状态栏：页面内容铺到状态栏下方(由各页面的 top_view_state 占位)。
 */
@Suppress("DEPRECATION")
object StatusBarUtil {

    //透明状态栏 + 深色图标
    fun StatusBarLightMode(activity: Activity) {
        activity.window.statusBarColor = Color.TRANSPARENT
        // The flags are assigned, not ORed, so any flags set earlier, such as FULLSCREEN from
        // setFullScreen, are cleared.
        activity.window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)
    }

    //type 0：透明状态栏 + 浅色图标；type 1：隐藏状态栏(全屏阅读)
    fun setFullScreen(activity: Activity, type: Int) {
        activity.window.statusBarColor = Color.TRANSPARENT
        val decorView = activity.window.decorView
        if (type == 1) {
            // Type 1 ORs into the current flags and keeps an existing light-icon flag. Any other
            // type replaces all flags, which also clears LIGHT_STATUS_BAR and gives light icons.
            decorView.systemUiVisibility = (decorView.systemUiVisibility
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_FULLSCREEN)
        } else {
            decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_LAYOUT_STABLE)
        }
    }

    //状态栏图标颜色：useDark 为 true 时深色图标
    fun setStatusTextColor(useDark: Boolean, activity: Activity) {
        val decorView = activity.window.decorView
        decorView.systemUiVisibility = if (useDark) {
            decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        } else {
            // The inverted mask clears only the light-status-bar bit and leaves the other flags as
            // they are.
            decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
        }
    }
}
