/*
 * Novel page of Discover. It has no event number, so it loads when its view is built, and message
 * 3001 runs loadData again.
 */
package com.talnodex.yuelai.ui.fragment

import android.os.Message

/**
 * 描述：发现-小说。处理器 "city_book"：FragmentFind 发 3001 时重新加载。
 */
class FragmentFindBook : FragmentFindPage("book") {

    override fun addHandler(): String? = "city_book"

    override fun dealMessage(msg: Message) {
        if (msg.what == 3001) {
            loadData()
        }
    }
}
