package com.talnodex.yuelai.ui.fragment

/**
 * 描述：书架-影视。
 */
class FragmentShelfVideo : FragmentShelfPage(3)
