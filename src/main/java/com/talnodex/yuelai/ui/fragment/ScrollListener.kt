package com.talnodex.yuelai.ui.fragment

import androidx.recyclerview.widget.RecyclerView

/**
 * Scroll listener of the cartoon history and download lists; scrolling needs no extra action.
 */
class ScrollListener : RecyclerView.OnScrollListener()
