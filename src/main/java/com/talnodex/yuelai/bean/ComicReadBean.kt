package com.talnodex.yuelai.bean

/**
 * 阅读器列表位置对应的章节与页码。
 */
data class ComicReadBean(val chapterId: Int, val name: String, val pageIndex: Int, val chapterNum: Int)
