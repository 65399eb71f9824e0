package com.talnodex.yuelai.ui.view

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.WindowManager
import androidx.fragment.app.DialogFragment

/**
 * DialogFragment base with window styles for subclasses to apply once the dialog window exists
 * (from onStart on).
 */
open class GDialogFragment : DialogFragment() {

    /** Transparent window background, so only the content view is drawn. */
    fun setStyleTransparent() {
        requireDialog().window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    /** The window spans the full screen width. */
    fun setStyleFullWidth() {
        val window = requireDialog().window!!
        window.decorView.setPadding(0, 0, 0, 0)
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
    }
}
