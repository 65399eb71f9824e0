package com.talnodex.yuelai.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.talnodex.yuelai.R
import com.talnodex.yuelai.bean.Chapter
import com.talnodex.yuelai.inf.OnRecyclerViewIndexClick

/**
 * Chapter rows of the chapter directory. With setSort(false) the rows are shown in reverse; a tap
 * reports the row as shown (index) and the chapter's place in the list (position).
 */
class ChapterAdapter(
    private val context: Context,
    list: List<Chapter>?,
    private val click: OnRecyclerViewIndexClick
) : RecyclerView.Adapter<ChapterAdapter.ViewHolder>() {
    private var list: MutableList<Chapter> = if (list != null) ArrayList(list) else ArrayList()
    private var ascending = true

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_chapter, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val index = realIndex(position)
        holder.name.text = list[index].name
        holder.itemView.setOnClickListener { click.click(position, index) }
    }

    override fun getItemCount(): Int {
        return list.size
    }

    private fun realIndex(row: Int): Int {
        return if (ascending) row else list.size - row - 1
    }

    /** Shows a copy of the list, so later changes to the caller's list wait for the next call. */
    fun setList(list: MutableList<Chapter>) {
        this.list = ArrayList(list)
        notifyDataSetChanged()
    }

    /** true: list order, false: reversed. */
    fun setSort(ascending: Boolean) {
        this.ascending = ascending
        notifyDataSetChanged()
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val name: TextView = itemView.findViewById(R.id.item_chapter_name)
    }
}
