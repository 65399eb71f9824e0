/*
 * Finds one film on its video site and plays its episodes. onCreate copies the extras and the
 * chosen rule into mBook, then a worker thread runs the site search and scrapes the episode list
 * from the chapter_list_url the search leaves in mBook. showEpisodes, back on the UI thread, fills
 * the list and starts the requested episode. Every play writes mBook to the shelf row and the
 * history, so both follow the latest episode started. The add-shelf button stores mBook locally
 * and, for a logged-in user, also sends it to the cloud shelf.
 */
package com.talnodex.yuelai.video.ui

import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import android.widget.VideoView
import com.talnodex.yuelai.R
import com.talnodex.yuelai.bean.BookBean
import com.talnodex.yuelai.bean.EpisodeBean
import com.talnodex.yuelai.bean.VideoBean
import com.talnodex.yuelai.bean.WebsiteRuleBean
import com.talnodex.yuelai.net.RClient
import com.talnodex.yuelai.net.ResponseCallBack
import com.talnodex.yuelai.ui.base.BaseActivity
import com.talnodex.yuelai.utils.CatchUtils
import com.talnodex.yuelai.utils.Logger
import com.talnodex.yuelai.utils.QUtils
import com.talnodex.yuelai.utils.SqlDataUtils
import com.talnodex.yuelai.utils.ToastUtils
import com.talnodex.yuelai.utils.WebDataUtils

/**
 * 影视详情。extras "name"、"web_id"（影视站源规则 id）、"playIndex"（先播放的集数下标）；
 * 按站源规则在网站上找到该影片，列出剧集，播放选中的一集并记入观看历史（read_history，类型 3），
 * 可加入书架（登录时同步到云书架 vod/add）。
 */
class VideoDetailsActivity : BaseActivity() {
    /**
     * The one record of this film; onCreate, the background search and play all fill its fields,
     * and shelf, history and the cloud request all read it.
     */
    val mBook = BookBean()
    /**
     * Replaced only by showEpisodes, with the same list the adapter shows, so a list position
     * indexes it directly.
     */
    private var episodes: List<EpisodeBean> = ArrayList()

    override fun getStateView(): View? = findViewById(R.id.top_view_state)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_details)
        mBook.name = intent.getStringExtra("name") ?: ""
        mBook.web_id = intent.getIntExtra("web_id", 0)
        // Type 3 is the value the shelf check below and the history rows use for video.
        mBook.book_read_type = 3
        val playIndex = intent.getIntExtra("playIndex", 0)
        findViewById<TextView>(R.id.top_title).text = mBook.name
        findViewById<TextView>(R.id.top_back).setOnClickListener(MyClick())
        findViewById<TextView>(R.id.add_shelf).setOnClickListener(MyClick())
        // Matches an existing shelf row by name, type 3 and site id, so the button shows it is
        // already shelved.
        if (SqlDataUtils.selectBookIsNot2(mBook.name, 3, mBook.web_id)) {
            findViewById<TextView>(R.id.add_shelf).text = "已加入"
        }
        findViewById<ListView>(R.id.lv_episode).onItemClickListener =
            AdapterView.OnItemClickListener { _, _, position, _ -> play(position) }
        // The rule is picked by web_id from the "video" rules; its url and name go into mBook
        // before the search needs them.
        val rule = CatchUtils.getOneRule(mBook.web_id, "video") as WebsiteRuleBean
        mBook.web_url = rule.url
        mBook.book_source = rule.name
        findViewById<TextView>(R.id.tv_source).text = "来源:${rule.name}"
        // Network work runs off the UI thread; mBook is written here and read on the UI thread
        // only after runOnUiThread hands over.
        Thread {
            WebDataUtils.getWebDataByRule(rule, mBook.name, mBook)
            // Reads chapter_list_url as mBook holds it after getWebDataByRule has had mBook.
            val list = WebDataUtils.getEpisodeData(mBook.chapter_list_url, rule)
            runOnUiThread { showEpisodes(list, playIndex) }
        }.start()
    }

    private fun showEpisodes(list: List<EpisodeBean>, playIndex: Int) {
        episodes = list
        // new_chapter holds the episode being watched, not the site's newest one.
        mBook.new_chapter = ""
        findViewById<ListView>(R.id.lv_episode).adapter =
            ArrayAdapter(this, android.R.layout.simple_list_item_1, list.map { it.name })
        findViewById<View>(R.id.no_message).visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
        // playIndex defaults to 0, so the first episode starts whenever any exist; asking for
        // index 5 with 3 episodes starts nothing, and new_chapter stays "".
        if (playIndex < list.size) {
            play(playIndex)
        }
    }

    /** Plays episode [index] in the VideoView and records it in the video history (and the shelf's progress). */
    private fun play(index: Int) {
        // index comes from a list position or from the range check in showEpisodes, so it is
        // within episodes.
        val episode = episodes[index]
        val videoView = findViewById<VideoView>(R.id.video_view)
        videoView.setVideoURI(Uri.parse(episode.url))
        videoView.start()
        findViewById<TextView>(R.id.tv_play_index).text = "正在播放:${episode.name}"
        mBook.new_chapter = episode.name
        mBook.chapter_index = index
        // Runs on every play, whether from the list or the autoplay, so the shelf row (if there is
        // one) and the history record the last episode started.
        SqlDataUtils.updateShelf(mBook)
        SqlDataUtils.addReadHistory(mBook)
    }

    override fun click(v: View?, arg: Int) {
        // Only the back and add-shelf ids are handled; other clicks do nothing.
        when (v!!.id) {
            R.id.top_back -> finish()
            R.id.add_shelf -> {
                // Nothing to shelve until the video has been found on its site.
                if ("" == mBook.chapter_list_url) {
                    return
                }
                // addShelf returning 1 means added and 0 means already there; any other value
                // shows no toast.
                val add = SqlDataUtils.addShelf(mBook)
                if (add == 1) {
                    ToastUtils.showMessage(mActivity, "添加书架成功！")
                    findViewById<TextView>(R.id.add_shelf).text = "已加入"
                    // Only when a handler is registered under "shelf_video" is it sent message
                    // 1000.
                    if (null != QUtils.getHandlers().get("shelf_video")) {
                        (QUtils.getHandlers().get("shelf_video") as Handler).sendEmptyMessage(1000)
                    }
                } else if (add == 0) {
                    ToastUtils.showMessage(mActivity, "已在书架中！")
                }
                // The cloud add runs after both local outcomes, as long as the user is logged in.
                if (QUtils.getUser().isLogin) {
                    addServiceShelf()
                }
            }
        }
    }

    /**
     * chapter_xid carries chapter_index, and chapter_name is "" if no episode has played yet; the
     * reply is only logged, either way.
     */
    private fun addServiceShelf() {
        val map: MutableMap<String, Any?> = HashMap()
        map["type"] = "cases"
        map["web_id"] = mBook.web_id
        map["chapter_url"] = mBook.chapter_list_url
        map["chapter_name"] = mBook.new_chapter
        map["chapter_xid"] = mBook.chapter_index
        map["vod_name"] = mBook.name
        map["vod_pic"] = mBook.book_img
        RClient.getImpl(mActivity, false).getVideoAdd(map, object : ResponseCallBack<VideoBean> {
            override fun success(resultBean: VideoBean?) {
                Logger.i("videoDetailsActivity", "加入云书架：${resultBean?.vod_name}")
            }

            override fun fail(msg: String?) {
                Logger.i("videoDetailsActivity", "加入云书架异常：$msg")
            }
        })
    }
}
