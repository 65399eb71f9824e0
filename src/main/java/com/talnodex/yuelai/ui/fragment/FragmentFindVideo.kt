package com.talnodex.yuelai.ui.fragment

/**
 * 描述：发现-影视。FragmentFind 选中影视时发 MessageEvent 5001，收到后加载。
 */
class FragmentFindVideo : FragmentFindPage("video", 5001)
