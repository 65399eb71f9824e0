/*
 * An id, a name and a url; id starts at 0, strings empty.
 */
package com.talnodex.yuelai.bean

/**
 * book/fonts 的返回:阅读器字体。
 */
class FontsBean {
    var id: Int = 0
    var name: String = ""
    var url: String = ""
}
