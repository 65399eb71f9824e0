/*
 * Shows a full-screen loading dialog with a transparent, undimmed background and a
 * DanceProgressView that starts animating once the view is created. show_bool is read in
 * onCreateView to make the dialog title-less and not cancellable, so it has to be set before the
 * fragment is shown.
 */
package com.talnodex.yuelai.ui.view

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager

import androidx.fragment.app.DialogFragment

import com.talnodex.yuelai.R

class LoadDialogFragment : DialogFragment() {
    /**
     * Read only when the view is created; changing it afterwards has no effect.
     */
    var show_bool = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        activity!!.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
        val view = inflater.inflate(R.layout.dialog_app_load, container, false)
        // A ColorDrawable of 0 is fully transparent, so only the inflated layout shows.
        dialog!!.window!!.setBackgroundDrawable(ColorDrawable(0))
        dialog!!.window!!.setDimAmount(0f)
        view.setBackgroundResource(R.color.transparent)
        if (show_bool) {
            dialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
            isCancelable = false
        }
        return view
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.Dialog_FullScreen)
    }

    override fun onStart() {
        super.onStart()
        val dm = DisplayMetrics()
        val params = dialog!!.window!!.attributes
        params!!.dimAmount = 0f
        // FLAG_DIM_BEHIND is set with a dimAmount of 0, so the window carries the dim flag but
        // nothing behind it darkens.
        params.flags = params.flags or WindowManager.LayoutParams.FLAG_DIM_BEHIND
        // Touches outside never dismiss the dialog, even when show_bool is false.
        dialog!!.setCanceledOnTouchOutside(false)
        dialog!!.window!!.attributes = params
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<DanceProgressView>(com.vpapps.R.id.layout_load).start()
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onResume() {
        val params: ViewGroup.LayoutParams = dialog!!.window!!.attributes
        super.onResume()
    }
}
