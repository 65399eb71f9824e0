/*
 * Wraps android.util.Log at info, debug and error levels; every call is dropped while isDebug is
 * false, and a null message is logged as the text "null".
 */
package com.talnodex.yuelai.utils

import android.util.Log

/**
 * 日志输出，isDebug 为 false 时不输出(StartActivity 按是否可调试设置)。
 */
object Logger {
    var isDebug = true

    fun i(tag: String, msg: String?) {
        if (isDebug) Log.i(tag, msg ?: "null")
    }

    fun d(tag: String, msg: String?) {
        if (isDebug) Log.d(tag, msg ?: "null")
    }

    fun e(tag: String, msg: String?) {
        if (isDebug) Log.e(tag, msg ?: "null")
    }
}
