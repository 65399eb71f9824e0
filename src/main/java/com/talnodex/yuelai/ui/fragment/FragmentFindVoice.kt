package com.talnodex.yuelai.ui.fragment

/**
 * 描述：发现-听书。
 */
class FragmentFindVoice : FragmentFindPage("voice")
