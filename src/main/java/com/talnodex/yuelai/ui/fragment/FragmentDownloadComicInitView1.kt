package com.talnodex.yuelai.ui.fragment

import androidx.recyclerview.widget.RecyclerView

/**
 * Scroll listener of FragmentDownloadComic's list; scrolling needs no extra action.
 */
class FragmentDownloadComicInitView1 : RecyclerView.OnScrollListener()
