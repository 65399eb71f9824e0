package com.talnodex.yuelai.ui.fragment

import com.talnodex.yuelai.ui.view.GetDialog
import com.talnodex.yuelai.utils.SqlDataUtils

/**
 * Answer of the "清空阅读历史" dialog of FragmentRecordCartoon: on confirm (1) deletes the comic
 * reading history and empties the list.
 */
class ClearDataOnClick(private val fragment: FragmentRecordCartoon) : GetDialog.OnClick {
    override fun click(position: Int) {
        if (position == 1) {
            SqlDataUtils.delReadHistory(2)
            fragment.mBookData.clear()
            fragment.mAdapter.setList(fragment.mBookData)
            fragment.mAdapter.notifyDataSetChanged()
        }
    }
}
