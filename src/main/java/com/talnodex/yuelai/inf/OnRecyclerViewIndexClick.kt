package com.talnodex.yuelai.inf

/**
 * Row tap in a list that can be shown reversed: index is the row as shown, position the item's
 * place in the underlying list.
 */
interface OnRecyclerViewIndexClick {
    fun click(index: Int, position: Int)
}
