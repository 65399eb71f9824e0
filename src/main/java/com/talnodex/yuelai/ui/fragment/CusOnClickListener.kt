package com.talnodex.yuelai.ui.fragment

import android.view.View

/**
 * Click callback carrying any number of int arguments.
 */
interface CusOnClickListener {
    fun click(v: View, vararg arg: Int)
}
