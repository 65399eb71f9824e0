/*
 * Video shelf page: queries b_type 3; message 1000 on "shelf_video" reruns initData to refill the
 * list.
 */
package com.talnodex.yuelai.ui.fragment

import android.os.Message

/**
 * 描述：书架-影视。处理器 "shelf_video"：收到 1000（加入书架或播放返回后）重新加载。
 */
class FragmentShelfVideo : FragmentShelfPage(3) {

    override fun addHandler(): String? = "shelf_video"

    override fun dealMessage(msg: Message) {
        if (msg.what == 1000) {
            initData()
        }
    }
}
