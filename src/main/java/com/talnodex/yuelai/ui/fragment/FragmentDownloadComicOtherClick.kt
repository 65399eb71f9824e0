package com.talnodex.yuelai.ui.fragment

import android.view.View

/**
 * Click listener of FragmentDownloadComic's other views; they have no action.
 */
class FragmentDownloadComicOtherClick : CusOnClickListener {
    override fun click(v: View, vararg arg: Int) {
    }
}
