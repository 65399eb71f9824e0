/*
 * Lists websites as RecyclerView rows in one of two modes, chosen by setShowType before binding.
 * Mode 1 shows each site with an on/off switch whose state is read from and written to
 * SqlDataUtils storage. Mode 2 shows sources with their newest chapter and highlights the one
 * matching the id and name given to setShowUrl. Every bind also rebuilds a five-star score from
 * web_score. setList either appends a site or replaces the entry with the same webId. show_type,
 * show_id and show_name are only read during bind, so a change reaches visible rows only after a
 * notify.
 */
package com.talnodex.yuelai.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.kyleduo.switchbutton.SwitchButton
import com.talnodex.yuelai.R
import com.talnodex.yuelai.bean.WebSiteBean
import com.talnodex.yuelai.inf.OnRecyclerViewClickListener
import com.talnodex.yuelai.utils.QUtils
import com.talnodex.yuelai.utils.SqlDataUtils
import kotlin.random.Random

class WebsiteListAdapter(
    private var context: Context,
    var list: MutableList<WebSiteBean>?,
    private var onRecyclerViewClickListener: OnRecyclerViewClickListener
) : RecyclerView.Adapter<WebsiteListAdapter.Companion.ViewHolder>() {

    /**
     * In mode 2 a row is highlighted only when both its webId equals show_id and its web_name
     * equals show_name.
     */
    private var show_id = 0
    /**
     * At the default 0 neither mode branch runs, and a bind only fills the stars.
     */
    private var show_type = 0
    private var show_name = ""

    companion object {
        class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val rootlayout: ConstraintLayout =
                itemView.findViewById(R.id.root_layout)
            val big_web: TextView =
                itemView.findViewById(R.id.big_website)
            val chapter: TextView =
                itemView.findViewById(R.id.newest_chapter)
            val source: TextView =
                itemView.findViewById(R.id.item_source)
            val score: LinearLayout =
                itemView.findViewById(R.id.score_layout)
            val sw_change: SwitchButton =
                itemView.findViewById(R.id.sw_button)
        }
    }
    /**
     * Background colours for the round initial badge in mode 1.
     */
    private val arrBgColor = intArrayOf(
        R.color.color_website_1,
        R.color.color_website_2,
        R.color.color_website_3,
        R.color.color_website_4,
        R.color.color_website_5,
        R.color.color_website_6,
        R.color.color_website_7
    )

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
            LayoutInflater.from(context).inflate(R.layout.website_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val mTitle = list!![position]
        if (show_type == 1){
            holder.sw_change.visibility = View.VISIBLE
            // The badge shows the first character of web_name, so the name needs at least one
            // character.
            holder.big_web.text = mTitle.web_name.subSequence(0,1)
            holder.source.text = "来源：${mTitle.web_url}"
            holder.chapter.text = mTitle.web_name
            // The switch state comes from storage as 1 for on; any other value shows off.
            // A recycled row still holds the previous site's listener, dropped before the state is set.
            holder.sw_change.setOnCheckedChangeListener(null)
            holder.sw_change.isChecked = SqlDataUtils.selectWebsite(mTitle.web_url) == 1
            holder.rootlayout.background = QUtils.getGradientDrawable(context, 10, R.color.white)
            // On toggle, the new state is written into the bound bean itself and then saved
            // through updateWebsite.
            holder.sw_change.setOnCheckedChangeListener { _, isChecked ->
                SqlDataUtils.updateWebsite(mTitle.also { it.web_state = if (isChecked) 1 else 0 })
            }
            // nextInt(6) yields 0 to 5 and is drawn again on each bind, so a row's badge colour is
            // not tied to its site.
            val ran = Random.nextInt(6)
            holder.big_web.background = QUtils.getGradientDrawable(context, 40, arrBgColor[ran])
        }else if (show_type == 2){
            holder.sw_change.visibility = View.GONE
            // In mode 2 the badge uses the first character of web_source, which likewise needs at
            // least one character.
            holder.big_web.text = mTitle.web_source.subSequence(0,1)
            holder.chapter.text = mTitle.newest_chapter
            holder.source.text = "来源：${mTitle.web_source}"
            // The current source is drawn in the theme colour, and its click listener is removed
            // so it cannot be picked again.
            if (mTitle.webId == show_id && mTitle.web_name == show_name){
                holder.big_web.background = QUtils.getGradientDrawable(context, 40, R.color.theme_color)
                holder.chapter.setTextColor(context.getColor(R.color.theme_color))
                holder.rootlayout.setOnClickListener(null)
            }else{
                holder.big_web.background = QUtils.getGradientDrawable(context, 40, R.color.color_d0)
                holder.chapter.setTextColor(context.getColor(R.color.black))
                // Other sources report the position captured at bind time to the listener.
                holder.rootlayout.setOnClickListener {
                    onRecyclerViewClickListener.click(position)
                }
            }
        }
        // One params object is shared by all five stars and gives each a 10 px left margin; width
        // and height below are also in pixels.
        val params = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        params.setMargins(10, 0, 0, 0)
        // Bind appends five stars below, so the old ones are cleared first or rows would keep
        // growing, whatever the show type.
        holder.score.removeAllViews()
        for (i in 0..4){
            val star = TextView(context)
            star.width = 25
            star.height = 25
            star.layoutParams = params
            // Star i is full when the score exceeds i: a score of 3 gives three full stars and two
            // empty ones, 5 or more gives all full stars, and 0 or less gives none.
            if (mTitle.web_score > i){
                star.setBackgroundResource(R.mipmap.whole_star)
            }else{
                star.setBackgroundResource(R.mipmap.star_no_click)
            }
            holder.score.addView(star)
        }
    }

    override fun getItemCount(): Int {
        return if (list == null) 0 else list!!.size
    }

    /**
     * Any index other than -1 switches to replace mode; its value is not otherwise used.
     */
    fun setList(data: WebSiteBean, index: Int = -1){
        if (list == null){
            list = ArrayList()
        }
        if (index != -1) {
            for (i in 0 until (list!!.size)) {
                // Only the first entry with the same webId is replaced. If none matches, nothing
                // changes and no notify is sent.
                if (list!![i].webId == data.webId) {
                    list!![i] = data
                    notifyDataSetChanged()
                    break
                }
            }
        }else{
            list!!.add(data)
            notifyDataSetChanged()
        }
    }

    /**
     * Only stores the mode; rows already on screen keep their old look until they are rebound.
     */
    fun setShowType(type: Int){
        show_type = type
    }

    /**
     * Stores the id and name that pick the highlighted source in mode 2.
     */
    fun setShowUrl(type: Int, name: String){
        show_id = type
        show_name = name
    }

}
