package com.talnodex.yuelai.ui.fragment

import androidx.recyclerview.widget.RecyclerView

/**
 * Scroll listener of FragmentRecordCartoon's list; scrolling needs no extra action.
 */
class ScrollListener : RecyclerView.OnScrollListener()
