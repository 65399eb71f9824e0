package com.talnodex.yuelai.ui.fragment

/**
 * 描述：发现-漫画。FragmentFind 选中漫画时发 MessageEvent 5002，收到后加载。
 */
class FragmentFindComic : FragmentFindPage("comic", 5002)
