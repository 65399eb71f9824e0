package com.talnodex.yuelai.ui.fragment

/**
 * 描述：书架-听书。
 */
class FragmentShelfVoice : FragmentShelfPage(4)
