package com.talnodex.yuelai.video.ui

import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import com.talnodex.yuelai.R
import com.talnodex.yuelai.bean.BookBean
import com.talnodex.yuelai.bean.EpisodeBean
import com.talnodex.yuelai.bean.WebsiteRuleBean
import com.talnodex.yuelai.ui.base.BaseActivity
import com.talnodex.yuelai.utils.CatchUtils
import com.talnodex.yuelai.utils.SqlDataUtils
import com.talnodex.yuelai.utils.WebDataUtils

/**
 * 影视详情。extras "name"、"web_id"（影视站源规则 id）、"playIndex"（上次播放的集数下标）；
 * 观看历史页以请求码 2003 打开。显示来源、播放进度，以及按站源规则从观看历史或书架里记下的
 * 剧集列表地址取到的剧集。
 */
class VideoDetailsActivity : BaseActivity() {

    override fun getStateView(): View? = findViewById(R.id.top_view_state)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_details)
        val name = intent.getStringExtra("name") ?: ""
        val webId = intent.getIntExtra("web_id", 0)
        val playIndex = intent.getIntExtra("playIndex", 0)
        findViewById<TextView>(R.id.top_title).text = name
        findViewById<TextView>(R.id.top_back).setOnClickListener(MyClick())
        val rule = CatchUtils.getOneRule(webId, "video") as WebsiteRuleBean
        findViewById<TextView>(R.id.tv_source).text = "来源:${rule.name}"
        findViewById<TextView>(R.id.tv_play_index).text = "播放到第${playIndex + 1}集"
        val known: MutableList<BookBean> = ArrayList(SqlDataUtils.selectReadHistory("3"))
        known.addAll(SqlDataUtils.selectShelf("3") ?: ArrayList())
        val url = known.firstOrNull { it.name == name && it.web_id == webId }?.chapter_list_url ?: ""
        if (url == "") {
            showEpisodes(ArrayList())
            return
        }
        Thread {
            val episodes = WebDataUtils.getEpisodeData(url, rule)
            runOnUiThread { showEpisodes(episodes) }
        }.start()
    }

    private fun showEpisodes(episodes: List<EpisodeBean>) {
        val names = episodes.map { it.name }
        findViewById<ListView>(R.id.lv_episode).adapter =
            ArrayAdapter(this, android.R.layout.simple_list_item_1, names)
        findViewById<View>(R.id.no_message).visibility = if (names.isEmpty()) View.VISIBLE else View.GONE
    }

    override fun click(v: View?, arg: Int) {
        if (v!!.id == R.id.top_back) {
            finish()
        }
    }
}
