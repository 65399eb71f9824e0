package com.talnodex.yuelai.ui.fragment

/**
 * 描述：发现-漫画。
 */
class FragmentFindComic : FragmentFindPage("comic")
