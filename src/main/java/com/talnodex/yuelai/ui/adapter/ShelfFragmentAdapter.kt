package com.talnodex.yuelai.ui.adapter

import androidx.fragment.app.FragmentManager
import com.talnodex.yuelai.ui.base.BaseFragment

/**
 * Pages of the shelf tabs, one fragment per enabled section: the same pager adapter as MyFragmentAdapter.
 */
class ShelfFragmentAdapter(fm: FragmentManager, fragments: ArrayList<BaseFragment>) : MyFragmentAdapter(fm, fragments)
