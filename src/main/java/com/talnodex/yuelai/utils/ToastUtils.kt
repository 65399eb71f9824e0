/*
 * Shows msg as a short toast from the given context.
 */
package com.talnodex.yuelai.utils

import android.content.Context
import android.widget.Toast

object ToastUtils {
    fun showMessage(context: Context, msg: String) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
    }
}
