package com.talnodex.yuelai.other

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Gap of space px after every item of a linear list: below each item when vertical is true,
 * to the right of each item otherwise.
 */
class LinearLayoutDecoration(private val space: Int, private val vertical: Boolean) :
    RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        if (vertical) {
            outRect.bottom = space
        } else {
            outRect.right = space
        }
    }
}
