/*
 * Comic shelf page: queries b_type 2 and reloads on message 3003 sent to handler "shelf_cartoon"
 * through QUtils.handlers.
 */
package com.talnodex.yuelai.ui.fragment

import android.os.Message

/**
 * 描述：书架-漫画。处理器 "shelf_cartoon"：收到 3003 重新加载。
 */
class FragmentShelfCartoon : FragmentShelfPage(2) {

    override fun addHandler(): String? = "shelf_cartoon"

    override fun dealMessage(msg: Message) {
        if (msg.what == 3003) {
            initData()
        }
    }
}
