/*
 * Feeds a grid from a read-only list of BookBean. Each cell gets the book's name and a cover
 * loaded through QUtils, rounded on all corners with radius 4f.
 */
package com.talnodex.yuelai.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.talnodex.yuelai.R
import com.talnodex.yuelai.bean.BookBean
import com.talnodex.yuelai.other.GlideRoundedCornersTransform
import com.talnodex.yuelai.utils.QUtils

/**
 * Grid cells of the recommendation grid on the details screen: cover and name.
 */
class BookShowAdapter(private val context: Context, private val list: List<BookBean>?) : BaseAdapter() {

    override fun getCount(): Int {
        // A null list counts as empty, so the grid shows nothing rather than failing.
        return list?.size ?: 0
    }

    override fun getItem(position: Int): BookBean {
        // Assumes a non-null list; the grid asks only for positions below getCount, which is 0 for
        // null.
        return list!![position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // Recycled cells are reused as they are; the name and cover are set again on every call,
        // so no old values remain.
        val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.item_book_show, parent, false)
        val item = getItem(position)
        view.findViewById<TextView>(R.id.item_book_show_name).text = item.name
        QUtils.loadImage(
            view.findViewById<ImageView>(R.id.item_book_show_img),
            item.book_img,
            GlideRoundedCornersTransform(context, 4f, GlideRoundedCornersTransform.CornerType.ALL)
        )
        return view
    }
}
