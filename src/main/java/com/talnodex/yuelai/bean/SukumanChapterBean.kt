/*
 * The outer class has no fields; only its two nested types carry data.
 */
package com.talnodex.yuelai.bean

/**
 * 漫画站章节接口(getSukumanChapterUrl)的返回类型,data 为 ChapterListData。
 */
class SukumanChapterBean {

    class ChapterListData {
        /**
         * Stays null when no list is set.
         */
        var list: List<ChapterData>? = null
    }

    class ChapterData {
        var name: String = ""
        var url: String = ""
    }
}
