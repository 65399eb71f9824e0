/*
 * Shows the bookshelf as item_shelf rows and supports a multi-select mode. listState runs parallel
 * to list, with one flag per book, and starts all false. choose and chooseAll flip these flags,
 * onBindViewHolder draws them as badges while mode is on, and deleteList collects the flagged
 * books. Each row also shows a cover, a name, progress text, a source name from CatchUtils and a
 * latest-chapter line. Long clicks pass the root view, tagged with the book id, to longClick.
 */
package com.talnodex.yuelai.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import com.talnodex.yuelai.R
import com.talnodex.yuelai.bean.BookBean
import com.talnodex.yuelai.bean.WebsiteRuleBean
import com.talnodex.yuelai.inf.OnRecyclerViewClickListener
import com.talnodex.yuelai.other.GlideRoundedCornersTransform
import com.talnodex.yuelai.utils.CatchUtils
import com.talnodex.yuelai.utils.QUtils
import com.talnodex.yuelai.utils.ScreenUtils
import java.util.Collections

class ShelfAdapter(
        var context: Context,
        var list: MutableList<BookBean>?,
        var click: OnRecyclerViewClickListener,
        var longClick: View.OnLongClickListener?
) : RecyclerView.Adapter<ShelfAdapter.ViewHolder>() {
    private var mode = false
    private var mType = 0
    /**
     * Holds one Boolean per book at the same index. It stays null when the adapter is built with a
     * null list.
     */
    private var listState: MutableList<Boolean>? = null

    init {
        if (list != null) {
            listState = java.util.ArrayList()
            val size: Int = list!!.size
            for (i in 0 until size) {
                listState!!.add(false)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view: View =
                LayoutInflater.from(context).inflate(R.layout.item_shelf, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = list!![position]
        QUtils.loadImage(
                holder.ivIcon,
                item.book_img,GlideRoundedCornersTransform(context, 4f,GlideRoundedCornersTransform.CornerType.ALL)
        )
        holder.tvName.text = item.name
        // A non-empty new_chapter takes precedence. If it is empty, a cache_num of zero or below
        // shows the unread text, and otherwise the cached chapter count is shown.
        holder.tvChapter.text =
                if ("" != item.new_chapter) "阅读到: " + item.new_chapter else if (item.cache_num <= 0) "未阅读" else "已缓存" + item.cache_num + '章'
        val layoutParams: ConstraintLayout.LayoutParams =
                holder.ivIcon.layoutParams as ConstraintLayout.LayoutParams
        // Only mType 2 uses the wide cover, which is 432 by 324 at dmWidth 1080. Every other value
        // gives 270 by 337.
        if (mType == 2) {
            layoutParams.width = (ScreenUtils.dmWidth * 0.4f).toInt()
            layoutParams.height = (layoutParams.width * 0.75f).toInt()
        } else {
            layoutParams.width = (ScreenUtils.dmWidth * 0.25f).toInt()
            layoutParams.height = (layoutParams.width * 1.25f).toInt()
        }
        val type: String =
                if (item.book_read_type == 1) {
                    "book"
                } else if (item.book_read_type == 2) {
                    "comic"
                } else {
                    "video"
                }
        val websiteRuleBean: WebsiteRuleBean =
                CatchUtils.getOneRule(item.web_id, type)
        holder.tvSource.text = "来源:" + websiteRuleBean.name
        // Outside selection mode the badge is hidden. Inside it, the flag at this position picks
        // the background, so listState must be as long as list.
        if (mode) {
            holder.ivState.visibility = View.VISIBLE
            if (listState!![position]) {
                holder.ivState.background =
                        ResourcesCompat.getDrawable(
                                context.resources,
                                R.mipmap.shelf_selected_bg,
                                null
                        )
            } else {
                holder.ivState.background =
                        ResourcesCompat.getDrawable(
                                context.resources,
                                R.mipmap.shelf_unselected_bg,
                                null
                        )
            }
        } else {
            holder.ivState.visibility = View.GONE
        }
        if ("" != item.web_new_chapter) {
            holder.tvWebChapter.text = "已更新到: " + item.web_new_chapter
            holder.tvWebChapter.visibility = View.VISIBLE
        } else {
            holder.tvWebChapter.visibility = View.GONE
        }
        holder.root.setOnClickListener({ click.click(position) })
        // The book id goes on the root view's tag. The long-click listener receives only the view,
        // so the tag tells it which book was pressed. Without a listener the press is not consumed.
        holder.root.tag=list!![position].id
        holder.root.setOnLongClickListener {
            longClick?.onLongClick(holder.root) ?: false
        }
    }

    override fun getItemCount(): Int {
        return if (list != null) list!!.size else 0
    }

    /**
     * Rebuilds the flags to the new list's size, all false, which drops any earlier selection. It
     * then redraws every row.
     */
    fun setList1(list: MutableList<BookBean>) {
        listState = java.util.ArrayList()
        val size: Int = list.size
        for (i in 0 until size) {
            listState!!.add(false)
        }
        this.list = list
        notifyDataSetChanged()
    }

    /**
     * Redraws every row so the badges appear or disappear. The flags themselves are kept.
     */
    fun setMode(mode: Boolean) {
        this.mode = mode
        notifyDataSetChanged()
    }

    /**
     * Only stores the layout type. Rows pick it up on their next bind.
     */
    fun setType(type: Int) {
        mType = type
    }

    fun choose(position: Int) {
        listState!![position] = !listState!![position]
        notifyDataSetChanged()
    }

    /**
     * Toggles select-all. If every flag is already true they are all cleared; otherwise all are
     * set. So [true, false] becomes [true, true], and a second call gives [false, false]. An empty
     * list changes nothing and triggers no redraw.
     */
    fun chooseAll() {
        if (list != null) {
            if (list!!.size > 0) {
                if (!listState!!.contains(false)) {
                    Collections.fill(listState!!, false)
                } else {
                    Collections.fill(listState!!, true)
                }
                notifyDataSetChanged()
            }
        }
    }

    fun getDeleteList(): MutableList<BookBean> = deleteList

    /**
     * The getter is renamed for the JVM because getDeleteList would clash with the function above.
     * Each read builds a new list by walking the flags by index and adding the book at each set
     * index. With no flags it returns an empty list.
     */
    val deleteList: MutableList<BookBean>
        @JvmName("selectedList") get() {
            if (listState == null) {
                return java.util.ArrayList()
            }
            val stringList: MutableList<BookBean> = java.util.ArrayList()
            var i = 0
            val size: Int = listState!!.size
            while (i < size) {
                if (listState!!.get(i)) {
                    stringList.add(list!!.get(i))
                }
                i++
            }
            return stringList
        }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var root: ConstraintLayout
        var tvName: TextView
        var tvChapter: TextView
        var ivIcon: ImageView
        var ivState: ImageView
        var tvSource: TextView
        var tvWebChapter: TextView

        init {
            root = itemView.findViewById(R.id.itemShelf_root)
            tvName = itemView.findViewById(R.id.itemShelf_tv_name)
            tvChapter = itemView.findViewById(R.id.itemShelf_tv_chapter)
            ivIcon = itemView.findViewById(R.id.itemShelf_iv_icon)
            ivState = itemView.findViewById(R.id.itemShelf_iv_state)
            tvSource = itemView.findViewById(R.id.itemShelf_source_chapter)
            tvWebChapter = itemView.findViewById(R.id.item_new_chapter)
        }
    }
}
