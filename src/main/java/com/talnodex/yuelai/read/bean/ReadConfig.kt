/*
 * Holds the "read_config" SharedPreferences in the companion; sp stays null until init is called
 * with a Context.
 */
package com.talnodex.yuelai.read.bean

import android.content.Context
import android.content.SharedPreferences

/**
 * 小说阅读设置的存储，MyApplication 启动时 init。
 */
class ReadConfig {
    companion object {
        private var sp: SharedPreferences? = null

        fun init(context: Context) {
            sp = context.getSharedPreferences("read_config", Context.MODE_PRIVATE)
        }
    }
}
