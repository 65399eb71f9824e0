package com.talnodex.yuelai.inf

/**
 * Row tap in a list adapter; position is the adapter position of the row.
 */
interface OnRecyclerViewClickListener {
    fun click(position: Int)
}
