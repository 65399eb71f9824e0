/*
 * Shows a comic's pages as a RecyclerView list and loads each page string through Glide by
 * wrapping it in EncryptedSrcDataBean. A page is loaded only when the comic rule for the book's
 * web_id has a header. When showAd is true, some positions also show a full-screen prompt with
 * video and VIP buttons. Taps on the image and on the two buttons go to one
 * OnRecyclerViewClickListener as codes 0, 1 and 2. setList appends pages and notifies the inserted
 * range, and clear drops the data.
 */
package com.talnodex.yuelai.comic.ui

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.talnodex.yuelai.R
import com.talnodex.yuelai.bean.BookBean
import com.talnodex.yuelai.decipherimag.EncryptedSrcDataBean
import com.talnodex.yuelai.inf.OnRecyclerViewClickListener
import com.talnodex.yuelai.utils.CatchUtils
import com.talnodex.yuelai.utils.QUtils
import com.talnodex.yuelai.utils.ScreenUtils

class ComicImgAdapter : RecyclerView.Adapter<ComicImgAdapter.Companion.IconViewHolder> {
    var mContext: Activity
    private var bookBean: BookBean
    var mData: List<String>?
    var phoneWidth: Int
    var showAd: Boolean
    var onClick: OnRecyclerViewClickListener

    constructor(
        mContext: Activity,
        bookBean: BookBean,
        mData: List<String>?,
        onClick: OnRecyclerViewClickListener
    ) {
        phoneWidth = ScreenUtils.getDmWidth()
        // Because showAd starts false, the prompt stays hidden until a caller sets it true.
        showAd = false
        this.mContext = mContext
        this.bookBean = bookBean
        this.mData = mData
        this.onClick = onClick
    }

    override fun onViewRecycled(holder: IconViewHolder) {
        super.onViewRecycled(holder)
        // Clearing the Glide request on recycle keeps a pending load from landing in the ImageView
        // after it is reused for another position.
        holder.ivIcon?.let { Glide.with(mContext).clear(it) }
        System.gc()
    }

    override fun getItemViewType(position: Int): Int {
        // There is only one view type, so every holder has the same layout and the prompt views
        // are shown or hidden on each bind.
        return 1
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): IconViewHolder {
        val inflate = LayoutInflater.from(mContext).inflate(R.layout.item_comic_img, null)
        return IconViewHolder(inflate)
    }

    override fun onBindViewHolder(holder: IconViewHolder, position: Int) {
        // The rule is looked up on every bind, and when its header is null no Glide request is
        // made for this position.
        if (CatchUtils.getOneRule(bookBean.web_id, "comic").header != null) {
            val layoutParams = holder.ivIcon.layoutParams as ConstraintLayout.LayoutParams
            // The image is forced to screen width, and SIZE_ORIGINAL decodes it at source size.
            // Because skipMemoryCache is set, a rebind reads the image from the disk cache instead
            // of from memory.
            layoutParams.width= mContext.resources.displayMetrics.widthPixels
            holder.ivIcon.layoutParams = layoutParams
            Glide.with(mContext).load(EncryptedSrcDataBean(mData!![position])).skipMemoryCache(true).placeholder(R.mipmap.load_1_bg).diskCacheStrategy(
                DiskCacheStrategy.ALL).apply(RequestOptions().override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)).into(holder.ivIcon)
        }
        // Every 20th page after the 20th offers the video / VIP prompt
        if (showAd && position > 20 && position % 20 == 0) {
            // With showAd true, positions 40, 60 and 80 reach this check, but 20 does not because
            // the test is strictly greater. A readLast type other than 3 hides the prompt.
            if (QUtils.initBean!!.adsList!!.readLast!!.type == 3) {
                holder.adLayout.visibility = View.VISIBLE
                holder.tvHint.visibility = View.VISIBLE
                val layoutParams = holder.adLayout.layoutParams
                // The prompt fills one screen height, and its content starts a quarter down the
                // screen. On a 2000px screen that is 500px of top padding.
                layoutParams.height = ScreenUtils.getHeight(mContext)
                holder.adLayout.layoutParams = layoutParams
                holder.adLayout.setPadding(0, ScreenUtils.getHeight(mContext) / 4, 0, 0)
                holder.cLayout.visibility = View.VISIBLE
                holder.btVideo.setOnClickListener { onClick.click(1) }
                holder.btVip.setOnClickListener { onClick.click(2) }

            } else {
                holder.adLayout.visibility = View.GONE
                holder.tvHint.visibility = View.GONE
                holder.cLayout.visibility = View.GONE
            }
        } else {
            // A holder recycled from an ad position hides the prompt views again.
            holder.adLayout.visibility = View.GONE
            holder.tvHint.visibility = View.GONE
            holder.cLayout.visibility = View.GONE
        }

        holder.ivIcon.setOnClickListener(View.OnClickListener { view: View? ->
           onClick.click(0)
        })
    }

    override fun getItemCount(): Int {
        // A null list counts as zero items, which is the state clear leaves behind.
        return if (mData == null) 0 else mData!!.size
    }

    override fun getItemId(position: Int): Long {
        // The id comes from the page string's hash, so equal strings get equal ids.
        return mData!![position].hashCode().toLong()
    }

    fun setList(list: List<String>, bookBean: BookBean) {
        // The count is read before appending, so the inserted range starts at the first new index.
        // For example, 30 existing pages plus 10 new ones notify positions 30 to 39.
        val itemCount = itemCount
        this.bookBean = bookBean
        // The adapter keeps its own copy, so appended pages never reach the caller's list.
        if (mData == null) {
            mData = ArrayList(list)
        } else {
            (mData as MutableList<String>).addAll(list)
        }
        notifyItemRangeInserted(itemCount, list.size)
    }

    fun clear() {
        if (mData != null) {
            (mData as MutableList<String>).clear()
        }
        // After this, getItemCount returns 0 and the next setList starts a fresh ArrayList.
        mData = null
    }

    companion object {
        class IconViewHolder(itemView: View) :
            RecyclerView.ViewHolder(itemView) {
            /**
             * Each view is looked up once when the holder is created and then reused across binds.
             */
            var ivIcon: ImageView = itemView.findViewById(R.id.item_img)
            var adLayout: ConstraintLayout = itemView.findViewById(com.vpapps.R.id.ad_layout)
            var ivAd: RelativeLayout = itemView.findViewById(R.id.iv_ad)
            var tvHint: TextView = itemView.findViewById(R.id.hint_text)
            var btVideo: TextView = itemView.findViewById(R.id.bt_video)
            var btVip: TextView = itemView.findViewById(R.id.bt_vip)
            var cLayout: LinearLayout = itemView.findViewById(R.id.click_layout)

        }
    }
}
