package com.talnodex.yuelai.ui.view

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.Gravity
import androidx.appcompat.widget.AppCompatTextView

/**
 * TextView whose left (or top) compound drawable is drawn centred together with the text, instead
 * of at the view's edge.
 */
class DrawableCenterTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = android.R.attr.textViewStyle) :
    AppCompatTextView(context, attrs, defStyleAttr) {

    override fun onDraw(canvas: Canvas) {
        val drawables = compoundDrawables
        val left = drawables[0] ?: compoundDrawablesRelative[0]
        val top = drawables[1]
        if (left != null) {
            // Drawable and text are laid out from the start edge, then the whole body is shifted to the middle.
            gravity = Gravity.START or Gravity.CENTER_VERTICAL
            val bodyWidth = paint.measureText(text.toString()) + left.intrinsicWidth + compoundDrawablePadding
            canvas.translate((width - paddingLeft - paddingRight - bodyWidth) / 2, 0f)
        } else if (top != null) {
            gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
            val bodyHeight = lineHeight * lineCount + top.intrinsicHeight + compoundDrawablePadding
            canvas.translate(0f, (height - paddingTop - paddingBottom - bodyHeight) / 2f)
        }
        super.onDraw(canvas)
    }
}
