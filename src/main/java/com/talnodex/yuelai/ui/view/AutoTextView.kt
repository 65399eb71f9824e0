package com.talnodex.yuelai.ui.view

import android.content.Context
import android.text.Layout
import android.text.StaticLayout
import android.text.TextUtils
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * TextView for a folding description: setAutoText fits the text into maxLines lines and, when it is
 * cut, keeps emptyWidth px free at the end of the last line (room for the expand arrow) and ends
 * it with an ellipsis.
 */
class AutoTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = android.R.attr.textViewStyle) :
    AppCompatTextView(context, attrs, defStyleAttr) {

    /** Width in px left empty at the end of the last shown line. */
    var emptyWidth: Int = 0

    fun setAutoText(str: String?) {
        val content = str ?: ""
        val available = width - paddingLeft - paddingRight
        // Before the first layout there is no width to fit against; the whole text is shown.
        if (available <= 0 || maxLines <= 0 || maxLines == Int.MAX_VALUE) {
            text = content
            return
        }
        @Suppress("DEPRECATION")
        val layout = StaticLayout(content, paint, available, Layout.Alignment.ALIGN_NORMAL,
            lineSpacingMultiplier, lineSpacingExtra, includeFontPadding)
        if (layout.lineCount < maxLines ||
            (layout.lineCount == maxLines && layout.getLineWidth(maxLines - 1) + emptyWidth <= available)) {
            text = content
            return
        }
        val lastStart = layout.getLineStart(maxLines - 1)
        val rest = content.substring(lastStart).replace("\n", " ")
        val lastLine = TextUtils.ellipsize(rest, paint, (available - emptyWidth).toFloat(), TextUtils.TruncateAt.END)
        text = content.substring(0, lastStart) + lastLine
    }
}
