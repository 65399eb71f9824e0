/*
 * Hands a ViewPager a fixed list of fragments by position, so getCount is the list size and
 * positions run from 0 to size-1. Only the page on screen is resumed; the others stay started.
 */
package com.talnodex.yuelai.ui.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.talnodex.yuelai.ui.base.BaseFragment

/**
 * Pages of a tabbed screen, one fragment per tab.
 */
open class MyFragmentAdapter(fm: FragmentManager, private val fragments: ArrayList<BaseFragment>) :
    FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    override fun getItem(position: Int): Fragment {
        return fragments[position]
    }

    override fun getCount(): Int {
        return fragments.size
    }
}
