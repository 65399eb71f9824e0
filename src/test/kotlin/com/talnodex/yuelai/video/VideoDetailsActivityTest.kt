/*
 * Robolectric tests of VideoDetailsActivity against the test backend. They cover the episode list
 * and the played address, the read history, the add-to-shelf button and stored download records.
 * setUp stores the video site rules in CatchUtils before any activity opens. open() starts the
 * screen for one sample video and waits for its episode list. playing() reads the address last
 * handed to the VideoView.
 */
package com.talnodex.yuelai.video

import android.content.Intent
import android.widget.ListView
import android.widget.TextView
import android.widget.VideoView
import com.talnodex.yuelai.R
import com.talnodex.yuelai.bean.BaseBean
import com.talnodex.yuelai.bean.VideoBean
import com.talnodex.yuelai.bean.VideoLoadBean
import com.talnodex.yuelai.bean.WebsiteRuleBean
import com.talnodex.yuelai.net.TestBackend
import com.talnodex.yuelai.net.TestBackend.call
import com.talnodex.yuelai.net.TestBackend.idleUntil
import com.talnodex.yuelai.net.TestBackend.ok
import com.talnodex.yuelai.utils.CatchUtils
import com.talnodex.yuelai.utils.SqlDataUtils
import com.talnodex.yuelai.video.ui.VideoDetailsActivity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VideoDetailsActivityTest {
    private val base get() = TestBackend.base

    @Before
    fun setUp() {
        TestBackend.point()
        // as MainActivity stores them
        CatchUtils.setAppRule("video", ok(call<BaseBean<WebsiteRuleBean>> { s, cb -> s.getVideoRule(emptyMap(), cb) }).list!!)
    }

    private fun open(playIndex: Int): VideoDetailsActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), VideoDetailsActivity::class.java)
            .putExtra("name", "山海行记").putExtra("web_id", 1).putExtra("playIndex", playIndex)
        val activity = Robolectric.buildActivity(VideoDetailsActivity::class.java, intent).setup().get()
        // The episode list is filled asynchronously, so tests wait until the list has an adapter
        // before reading it.
        idleUntil { activity.findViewById<ListView>(R.id.lv_episode).adapter != null }
        return activity
    }

    private fun playing(activity: VideoDetailsActivity) =
        shadowOf(activity.findViewById<VideoView>(R.id.video_view)).videoURIString

    @Test
    fun playsThePlayIndexThenTheTappedEpisodeAndKeepsTheLastInTheVideoHistory() {
        val activity = open(1)
        assertEquals(3, activity.findViewById<ListView>(R.id.lv_episode).adapter.count)
        assertEquals("$base/site/video/play/1/2", playing(activity))

        val list = activity.findViewById<ListView>(R.id.lv_episode)
        // Position 2 is the third episode, so playback moves to .../play/1/3.
        list.performItemClick(list.adapter.getView(2, null, list), 2, 2)
        assertEquals("$base/site/video/play/1/3", playing(activity))
        val history = SqlDataUtils.selectReadHistory("3")
        assertEquals(listOf("山海行记"), history.map { it.name })
        // One row after two plays: chapter_index 2 is the tapped position, web_id 1, read type 3.
        assertEquals(listOf(2, 1, 3), history.map { listOf(it.chapter_index, it.web_id, it.book_read_type) }.single())
        assertEquals("第03集 雪山", history[0].new_chapter)
        assertEquals("$base/site/video/vod/1", history[0].chapter_list_url)
    }

    @Test
    fun addToShelfPutsTheVideoOnTheLocalAndTheCloudShelf() {
        TestBackend.newUser()
        val activity = open(0)
        activity.findViewById<TextView>(R.id.add_shelf).performClick()
        // The cloud add runs asynchronously, so the test polls the server's case list until the
        // entry appears.
        idleUntil { ok(call<BaseBean<VideoBean>> { s, cb -> s.getVideoCases(emptyMap(), cb) }).list!!.isNotEmpty() }

        val shelf = SqlDataUtils.selectShelf("3")!!
        assertEquals(listOf("山海行记" to "第01集 渔村"), shelf.map { it.name to it.new_chapter })
        assertEquals("已加入", activity.findViewById<TextView>(R.id.add_shelf).text.toString())
        val cloud = ok(call<BaseBean<VideoBean>> { s, cb -> s.getVideoCases(emptyMap(), cb) }).list!!.single()
        assertEquals(listOf("山海行记", "$base/site/video/vod/1"), listOf(cloud.vod_name, cloud.chapter_url))
    }

    @Test
    fun aStoredVideoDownloadIsReadBackByItsId() {
        // Two records are stored; the second returned id must read back the second name, not the
        // first.
        val ids = (1..2).map { n -> SqlDataUtils.addLoadVideo(VideoLoadBean().apply { vodName = "山海行记 $n"; vodNetworkUrl = "$base/site/video/play/1/$n" }) }
        assertEquals("山海行记 2", SqlDataUtils.getVideoLoadById(ids[1].toInt()).vodName)
    }
}
