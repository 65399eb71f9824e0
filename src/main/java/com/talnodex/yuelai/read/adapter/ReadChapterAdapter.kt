package com.talnodex.yuelai.read.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.talnodex.yuelai.R
import com.talnodex.yuelai.bean.Chapter

/**
 * Chapter catalogue inside the reader. The chapter at showIndex (the one being read) is
 * highlighted. With setSort(false) the rows are shown in reverse; a tap reports the row as shown.
 */
class ReadChapterAdapter(
    private val context: Context,
    list: MutableList<Chapter>?,
    private val listener: RecycleViewClickListener,
    @Suppress("UNUSED_PARAMETER") type: Int
) : RecyclerView.Adapter<ReadChapterAdapter.ViewHolder>() {
    private var list: MutableList<Chapter> = if (list != null) ArrayList(list) else ArrayList()
    private var showIndex = -1
    private var ascending = true

    interface RecycleViewClickListener {
        fun click(position: Int)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_read_chapter, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val index = if (ascending) position else list.size - position - 1
        holder.name.text = list[index].name
        holder.name.setTextColor(
            context.getColor(if (index == showIndex) R.color.base_chapter_current else R.color.base_chapter_text)
        )
        holder.itemView.setOnClickListener { listener.click(position) }
    }

    override fun getItemCount(): Int {
        return list.size
    }

    /** Index (in list order) of the chapter being read. */
    fun setShowIndex(showIndex: Int) {
        this.showIndex = showIndex
        notifyDataSetChanged()
    }

    /**
     * Shows a copy of the list, so later changes to the caller's list wait for the next call.
     * notVip (the user is not VIP) and the constructor's type (always 0) change nothing in
     * these rows: no caller shows what they would mark.
     */
    fun setData(list: MutableList<Chapter>, @Suppress("UNUSED_PARAMETER") notVip: Boolean) {
        this.list = ArrayList(list)
        notifyDataSetChanged()
    }

    /** true: list order, false: reversed. */
    fun setSort(ascending: Boolean) {
        this.ascending = ascending
        notifyDataSetChanged()
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val name: TextView = itemView.findViewById(R.id.item_read_chapter_name)
    }
}
