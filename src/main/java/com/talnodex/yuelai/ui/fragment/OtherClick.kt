package com.talnodex.yuelai.ui.fragment

import android.view.View

/**
 * Click listener of FragmentRecordCartoon's other views; they have no action.
 */
class OtherClick : View.OnClickListener {
    override fun onClick(v: View) {
    }
}
