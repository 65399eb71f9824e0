package com.talnodex.yuelai.ui.activity

import com.talnodex.yuelai.bean.BookBean
import com.talnodex.yuelai.net.ResponseCallBack
import com.talnodex.yuelai.utils.Logger

/**
 * Answer of the server's book/add (novel added to the cloud shelf).
 */
class BookShelfCallBack : ResponseCallBack<BookBean> {
    override fun success(resultBean: BookBean?) {
        Logger.i("bookDetailsActivity", "加入云书架：$resultBean")
    }

    override fun fail(msg: String?) {
        Logger.i("bookDetailsActivity", "加入云书架异常：$msg")
    }
}
