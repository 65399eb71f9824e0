/*
 * Shows web search results as RecyclerView rows, one BookBean per row, laid out by the type string
 * fixed at construction: "video", "comic" or "book". onCreateViewHolder inflates the row, and the
 * nested holder looks up its views once. onBindViewHolder sizes the cover from the screen width,
 * fills the fields for that type plus the shared name, author and source, and sends row taps to
 * the listener. The list may start null; addList and addAllList create it on first use, while
 * updateList replaces matching rows in place.
 */
package com.talnodex.yuelai.ui.adapter

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.talnodex.yuelai.R
import com.talnodex.yuelai.bean.BookBean
import com.talnodex.yuelai.inf.OnRecyclerViewClickListener
import com.talnodex.yuelai.ui.view.HeaderImageView
import com.talnodex.yuelai.utils.CatchUtils
import com.talnodex.yuelai.utils.QUtils
import com.talnodex.yuelai.utils.ScreenUtils

/**
 * mType is read on every bind, and only the three strings in the when have a branch; any other
 * value leaves the cover size and type-specific fields as the layout or an earlier bind set them.
 */
class WebSearchAdapter(
    private var context: Context,
    private val mType: String,
    var list: MutableList<BookBean>?,
    private var onRecyclerViewClickListener: OnRecyclerViewClickListener
) : RecyclerView.Adapter<WebSearchAdapter.Companion.AuthorOtherViewHolder>() {
    companion object {
        class AuthorOtherViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val layout: ConstraintLayout = itemView.findViewById(R.id.root_layout)

            val name: TextView = itemView.findViewById(R.id.item_name)

            val author: TextView = itemView.findViewById(R.id.item_author)

            val renew: TextView = itemView.findViewById(R.id.item_renew)

            val describe: TextView = itemView.findViewById(R.id.item_describe)

            val ivIcon: HeaderImageView = itemView.findViewById(R.id.item_img_view)

            val source: TextView = itemView.findViewById(R.id.item_source)

            val iv_protagonist: TextView = itemView.findViewById(R.id.item_protagonist)

            val iv_type: TextView = itemView.findViewById(R.id.item_type)
        }

        private const val TAG = "WebSearchAdapter"
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AuthorOtherViewHolder {
        val view =
            LayoutInflater.from(context).inflate(R.layout.web_search_list_item, parent, false)
        return AuthorOtherViewHolder(view)
    }

    override fun onBindViewHolder(holder: AuthorOtherViewHolder, position: Int) {
        // getItemCount reports 0 while list is null, so binding only happens once the list holds
        // rows.
        val mTitle = list!![position]
        // The cover's existing layout params object is edited in place rather than replaced.
        val layoutParams = holder.ivIcon.layoutParams
        Log.e(TAG, mType)
        when (mType) {
            "video" -> {
                // Video covers are portrait: on a 1080 px wide screen the width is 270 and the
                // height 337.
                layoutParams.width = (ScreenUtils.dmWidth * 0.25f).toInt()
                layoutParams.height = (layoutParams.width * 1.25f).toInt()
                holder.iv_protagonist.visibility = View.VISIBLE
                holder.iv_type.visibility = View.VISIBLE
                // A state already containing 主演 is shown as is; otherwise it is prefixed, so "A,
                // B" becomes "主演：A, B".
                holder.iv_protagonist.text =
                    if (mTitle.book_state.contains("主演")) mTitle.book_state else "主演：${mTitle.book_state}"
                holder.iv_type.text = mTitle.classify
                holder.describe.visibility = View.GONE
                Glide.with(context)
                    .load(mTitle.book_img)
                    .error(R.mipmap.comic_load_bg)
                    .placeholder(R.mipmap.comic_load_bg)
                    .into(holder.ivIcon)
            }
            "comic" -> {
                // Comic covers are landscape: on a 1080 px wide screen the width is 432 and the
                // height 302.
                layoutParams.width = (ScreenUtils.dmWidth * 0.4f).toInt()
                layoutParams.height = (layoutParams.width * 0.7f).toInt()
                holder.describe.visibility = View.VISIBLE
                holder.describe.text = mTitle.describe
                holder.renew.text = "更新到:" + mTitle.new_chapter
                // Comic covers load through HeaderImageView with the site's rule, looked up by the
                // result's web_id, rather than through Glide.
                val rule = CatchUtils.getOneRule(mTitle.web_id, "comic")
                holder.ivIcon.setUrl(mTitle.book_img)
                // HeaderImageView needs both maps; a site without them has none to apply.
                holder.ivIcon.header = rule.header ?: mapOf()
                holder.ivIcon.decryption = rule.decryption ?: mapOf()
                holder.ivIcon.cdn = rule.cdn_acceleration
                holder.ivIcon.error = R.mipmap.comic_load_bg
                holder.ivIcon.placeholder = R.mipmap.comic_load_bg
            }
            "book" ->{
                layoutParams.width = (ScreenUtils.dmWidth * 0.25f).toInt()
                layoutParams.height = (layoutParams.width * 1.25f).toInt()
                holder.describe.visibility = View.VISIBLE
                holder.describe.text = mTitle.describe
                holder.renew.text = "更新到:" + mTitle.new_chapter
                Glide.with(context)
                    .load(mTitle.book_img)
                    .error(R.mipmap.load_error_bg)
                    .placeholder(R.mipmap.load_1_bg)
                    .into(holder.ivIcon)
            }
        }
        // These fields are filled for every type, after the type branch.
        holder.name.text = mTitle.name
        holder.author.text = mTitle.author
        holder.source.text = mTitle.book_source
        // The lambda captures the position at bind time, and the tap is forwarded only when
        // QUtils.isFastClick() returns true.
        holder.layout.setOnClickListener {
            if (QUtils.isFastClick()) {
                onRecyclerViewClickListener.click(position)
            }
        }
    }

    override fun getItemCount(): Int {
        return if (list == null) 0 else list!!.size
    }

    /**
     * The first added item creates the list. notifyDataSetChanged redraws every row rather than
     * reporting a single insert.
     */
    fun addList(list: BookBean) {
        if (this.list == null) {
            this.list = ArrayList()
            this.list!!.add(list)
        } else this.list!!.add(list)
        notifyDataSetChanged()
    }

    /**
     * Works like addList, but for a whole batch, with one notifyDataSetChanged for the batch.
     */
    fun addAllList(list: List<BookBean>) {
        if (this.list == null) {
            this.list = ArrayList()
            this.list!!.addAll(list)
        } else this.list!!.addAll(list)
        notifyDataSetChanged()
    }

    /**
     * A row matches only when both web_id and name are equal. Every matching row is replaced and
     * notified on its own, and with no match the list and screen stay unchanged.
     */
    fun updateList(book: BookBean) {
        for (i in 0 until this.list!!.size) {
            if (book.web_id == this.list!![i].web_id && book.name == this.list!![i].name) {
                this.list!![i] = book
                notifyItemChanged(i)
            }
        }
    }

}
