package com.talnodex.yuelai.bean

/**
 * 漫画阅读页的阅读状态。
 * read_type 为 true 时下一次切换进入原网页阅读，false 时回到漫画内阅读；
 * read_loading 为已加载过章节图片。
 */
class ReadConfig {
    var read_type: Boolean = true
    var read_loading: Boolean = false
}
