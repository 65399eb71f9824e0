package com.talnodex.yuelai.ui.activity

import com.talnodex.yuelai.bean.ComicBean
import com.talnodex.yuelai.net.ResponseCallBack
import com.talnodex.yuelai.utils.Logger

/**
 * Answer of the server's comic/add (comic added to the cloud shelf).
 */
class ComicShelfCallBack : ResponseCallBack<ComicBean> {
    override fun success(resultBean: ComicBean?) {
        Logger.i("bookDetailsActivity", "加入云书架：$resultBean")
    }

    override fun fail(msg: String?) {
        Logger.i("bookDetailsActivity", "加入云书架异常：$msg")
    }
}
