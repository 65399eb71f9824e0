/*
 * Novel shelf page: queries b_type 1 and refills its list whenever handler "shelf_book" receives
 * 1000.
 */
package com.talnodex.yuelai.ui.fragment

import android.os.Message

/**
 * 描述：书架-小说。处理器 "shelf_book"：收到 1000（加入书架、书架管理或阅读返回后）重新加载。
 */
class FragmentShelfBook : FragmentShelfPage(1) {

    override fun addHandler(): String? = "shelf_book"

    override fun dealMessage(msg: Message) {
        if (msg.what == 1000) {
            initData()
        }
    }
}
