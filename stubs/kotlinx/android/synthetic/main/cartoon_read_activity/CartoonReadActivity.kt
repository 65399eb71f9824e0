// Stand-in for the synthetic view properties that the removed Kotlin Android Extensions plugin
// (kotlin-android-extensions, `kotlinx.android.synthetic`) generated from layout
// cartoon_read_activity.xml. Only the views ComicReadActivity reads, each one findViewById.
@file:Suppress("ObjectPropertyName", "unused")

package kotlinx.android.synthetic.main.cartoon_read_activity

import android.app.Activity
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import com.talnodex.yuelai.R
import com.talnodex.yuelai.ui.view.DanceProgressView
import com.talnodex.yuelai.ui.view.screcyclerview.SCRecyclerView

/**
 * Each of these getters calls findViewById on every read, unlike the Kotlin Android Extensions
 * synthetics, which inside an Activity keep each view in a per-instance cache after the first
 * lookup.
 */
val Activity.root_layout: View get() = findViewById<View>(R.id.root_layout)
val Activity.top_title_layout: View get() = findViewById<View>(R.id.top_title_layout)
val Activity.bottom_menu_layout: View get() = findViewById<View>(R.id.bottom_menu_layout)
val Activity.comic_tv_back: View get() = findViewById<View>(R.id.comic_tv_back)
val Activity.comic_tv_direct: View get() = findViewById<View>(R.id.comic_tv_direct)
val Activity.comic_tv_night: ImageView get() = findViewById<ImageView>(R.id.comic_tv_night)
val Activity.comic_tv_setting: View get() = findViewById<View>(R.id.comic_tv_setting)
val Activity.comic_tv_load: View get() = findViewById<View>(R.id.comic_tv_load)
val Activity.tv_comic_change_source: View get() = findViewById<View>(R.id.tv_comic_change_source)
val Activity.tv_comicmark: TextView get() = findViewById<TextView>(R.id.tv_comicmark)
val Activity.comic_read_url: TextView get() = findViewById<TextView>(R.id.comic_read_url)
val Activity.comic_read_site: TextView get() = findViewById<TextView>(R.id.comic_read_site)
val Activity.comic_web_change: TextView get() = findViewById<TextView>(R.id.comic_web_change)
val Activity.tv_time: TextView get() = findViewById<TextView>(R.id.tv_time)
val Activity.comic_recyclerview: SCRecyclerView get() = findViewById<SCRecyclerView>(R.id.comic_recyclerview)
val Activity.comic_web_read: WebView get() = findViewById<WebView>(R.id.comic_web_read)
val Activity.layout_load: DanceProgressView get() = findViewById<DanceProgressView>(R.id.layout_load)
val Activity.comic_seekBar: SeekBar get() = findViewById<SeekBar>(R.id.comic_seekBar)
val Activity.iv_top_chapter: View get() = findViewById<View>(R.id.iv_top_chapter)
val Activity.iv_down_chapter: View get() = findViewById<View>(R.id.iv_down_chapter)
val Activity.chapter_change_layout: View get() = findViewById<View>(R.id.chapter_change_layout)
val Activity.comic_layout_adv: FrameLayout get() = findViewById<FrameLayout>(R.id.comic_layout_adv)
val Activity.tv_cancel_ad: TextView get() = findViewById<TextView>(R.id.tv_cancel_ad)
val Activity.ad_view: View get() = findViewById<View>(R.id.ad_view)
