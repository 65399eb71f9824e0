/*
 * Shows reading records as item_shelf rows in a RecyclerView. onBindViewHolder fills each row from
 * the book at that index: its name, an update line, the source name looked up through CatchUtils
 * by web_id and media type, its reading progress, and a cover sized from the screen width and
 * mType. getItemCount reports zero while the list is null. setList and setType only store their
 * values, so the caller must request a redraw.
 */
package com.talnodex.yuelai.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.talnodex.yuelai.R
import com.talnodex.yuelai.bean.BookBean
import com.talnodex.yuelai.bean.WebsiteRuleBean
import com.talnodex.yuelai.inf.OnRecyclerViewClickListener
import com.talnodex.yuelai.other.GlideRoundedCornersTransform
import com.talnodex.yuelai.utils.CatchUtils
import com.talnodex.yuelai.utils.QUtils
import com.talnodex.yuelai.utils.ScreenUtils

class ReadRecordAdapter(
        var context: Context,
        private var list: MutableList<BookBean>?,
        var click: OnRecyclerViewClickListener
) : RecyclerView.Adapter<ReadRecordAdapter.ReadViewHolder>() {
    private var mType = 0
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ReadViewHolder {
        val view: View =
                LayoutInflater.from(context).inflate(R.layout.item_shelf, parent, false)
        return ReadViewHolder(view)
    }

    override fun onBindViewHolder(holder: ReadViewHolder, position: Int) {
        holder.tvName.text = list!![position].name
        // The update line shows only when web_new_chapter is non-empty. Otherwise the view is GONE
        // and takes no space in the row.
        if ("" != list!![position].web_new_chapter) {
            holder.tvChapter.text = "已更新到2:" + list!![position].web_new_chapter
            holder.tvChapter.visibility = View.VISIBLE
        } else {
            holder.tvChapter.visibility = View.GONE
        }
        // book_read_type chooses the rule category passed to CatchUtils.getOneRule. 1 is book, 2
        // is comic, and any other value, including 0, is treated as video.
        val type: String =
                if (list!![position].book_read_type == 1) {
                    "book"
                } else if (list!![position].book_read_type == 2) {
                    "comic"
                } else {
                    "video"
                }
        val websiteRuleBean: WebsiteRuleBean =
                CatchUtils.getOneRule(list!![position].web_id, type)
        holder.tvSource.text = "来源:" + websiteRuleBean.name
        // new_chapter takes precedence over the cached chapter count. The author text is cleared
        // when neither applies.
        if ("" != list!![position].new_chapter) {
            holder.author.text = "阅读到 " + list!![position].new_chapter
        } else {
            if (list!![position].cache_num > 0) {
                holder.author.text = "已缓存" + list!![position].cache_num + "章 "
            } else {
                holder.author.text = ""
            }
        }
        // Holders are reused across rows, so the cover size is rewritten on every bind. With
        // dmWidth 1080, mType 2 gives 432 by 324. Any other mType gives 270 by 337, because 270 *
        // 1.25 = 337.5 truncates.
        val layoutParams: ConstraintLayout.LayoutParams =
                holder.ivIcon.layoutParams as ConstraintLayout.LayoutParams
        if (mType == 2) {
            layoutParams.width = (ScreenUtils.dmWidth * 0.4f).toInt()
            layoutParams.height = (layoutParams.width * 0.75f).toInt()
        } else if (mType == 3) {
            layoutParams.width = (ScreenUtils.dmWidth * 0.25f).toInt()
            layoutParams.height = (layoutParams.width * 1.25f).toInt()
        } else {
            layoutParams.width = (ScreenUtils.dmWidth * 0.25f).toInt()
            layoutParams.height = (layoutParams.width * 1.25f).toInt()
        }
        QUtils.loadImage(holder.ivIcon, list!![position].book_img,GlideRoundedCornersTransform(context, 0f,GlideRoundedCornersTransform.CornerType.ALL))
        // The listener captures the position passed to this bind, so click receives that index.
        holder.layout.setOnClickListener { click.click(position) }
    }

    override fun getItemCount(): Int {
        return if (list != null) list!!.size else 0
    }

    fun setType(type: Int) {
        this.mType = type
    }

    /**
     * Property view of mType. Its JVM setter is renamed because the default name setType(int)
     * would clash with the setType function above.
     */
    var type: Int
        get() = mType
        @JvmName("setTypeValue") set(value) { mType = value }

    /**
     * Replaces the backing list without notifying the adapter, so the caller must trigger a redraw
     * itself.
     */
    fun setList(list: MutableList<BookBean>) {
        this.list = list
    }

    inner class ReadViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var layout: ConstraintLayout
        var ivIcon: ImageView
        var tvName: TextView
        var tvChapter: TextView
        var author: TextView
        var tvSource: TextView
        var tvWebChapter: TextView

        init {
            layout = itemView.findViewById(R.id.itemShelf_root)
            ivIcon = itemView.findViewById(R.id.itemShelf_iv_icon)
            tvName = itemView.findViewById(R.id.itemShelf_tv_name)
            tvChapter = itemView.findViewById(R.id.item_new_chapter)
            author = itemView.findViewById(R.id.itemShelf_tv_chapter)
            tvSource = itemView.findViewById(R.id.itemShelf_source_chapter)
            tvWebChapter = itemView.findViewById(R.id.item_new_chapter)
        }
    }
}
