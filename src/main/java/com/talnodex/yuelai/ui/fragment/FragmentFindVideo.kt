package com.talnodex.yuelai.ui.fragment

/**
 * 描述：发现-影视。
 */
class FragmentFindVideo : FragmentFindPage("video")
