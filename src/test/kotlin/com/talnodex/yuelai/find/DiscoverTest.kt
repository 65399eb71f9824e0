/*
 * Drives MainActivity's Discover tab and the screens it leads to: web search, the site manager and
 * the change-of-source list, all against the test backend. mainScreen sets the module switches in
 * QUtils before building MainActivity, and find, page, grid and names dig the chosen
 * FragmentFindPage and its grid items out of the fragment tree. Guarded taps go through tap and
 * tapGrid, which sleep just over a second first. Search tests wait on QUtils.searchBool, which
 * stays true while a search runs, and compare shown hits with the rows stored through
 * SqlDataUtils.
 */
package com.talnodex.yuelai.find

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.GridView
import android.widget.ListView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.kyleduo.switchbutton.SwitchButton
import com.talnodex.yuelai.R
import com.talnodex.yuelai.bean.BookBean
import com.talnodex.yuelai.bean.ModuleSwitchBean
import com.talnodex.yuelai.net.TestBackend
import com.talnodex.yuelai.net.TestBackend.idleUntil
import com.talnodex.yuelai.ui.activity.BookDetailsActivity
import com.talnodex.yuelai.ui.activity.MainActivity
import com.talnodex.yuelai.ui.activity.WebSearchActivity
import com.talnodex.yuelai.ui.activity.WebsiteListActivity
import com.talnodex.yuelai.ui.activity.WebsiteManageActivity
import com.talnodex.yuelai.ui.adapter.WebSearchAdapter
import com.talnodex.yuelai.ui.fragment.FragmentFind
import com.talnodex.yuelai.ui.fragment.FragmentFindBook
import com.talnodex.yuelai.ui.fragment.FragmentFindComic
import com.talnodex.yuelai.ui.fragment.FragmentFindPage
import com.talnodex.yuelai.ui.fragment.FragmentFindVideo
import com.talnodex.yuelai.ui.fragment.FragmentFindVoice
import com.talnodex.yuelai.utils.CatchUtils
import com.talnodex.yuelai.utils.QUtils
import com.talnodex.yuelai.utils.SqlDataUtils
import com.talnodex.yuelai.video.ui.VideoDetailsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The Discover tab, web search, site manager and change of source, each started where the user starts it. */
@RunWith(RobolectricTestRunner::class)
class DiscoverTest {

    /**
     * Only the backend is pointed here; the config and rules come from MainActivity as it starts.
     */
    @Before
    fun setUp() = TestBackend.point()

    /** The main screen opens on Discover; with the server's switches (music off) it fetches the site rules. */
    private fun mainScreen(switches: ModuleSwitchBean?): MainActivity {
        // The switches must be set before the build, because they decide which tabs and pages the
        // Discover tab creates.
        QUtils.mModuleSwitch = switches
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        if (switches?.book == 1) {
            // With novels on, the screen fetches the two novel site rules and stores each site as
            // enabled, so the wait covers both rules.
            idleUntil { CatchUtils.getAppRule("book").size == 2 && CatchUtils.getAppRule("book").all { SqlDataUtils.selectWebsite(it.url) == 1 } }
        }
        // A final idle runs UI work that was posted after the rules arrived.
        shadowOf(Looper.getMainLooper()).idle()
        return main
    }

    /**
     * Everything except music is on.
     */
    private fun serverSwitches() = ModuleSwitchBean().apply { book = 1; comic = 1; vod = 1; music = 0 }

    /**
     * first throws if no fragment of that kind is attached.
     */
    private fun find(main: MainActivity) = main.supportFragmentManager.fragments.first { it is FragmentFind } as FragmentFind

    private fun page(find: FragmentFind, cls: Class<out FragmentFindPage>) = find.childFragmentManager.fragments.first { cls.isInstance(it) } as FragmentFindPage

    private fun grid(page: FragmentFindPage) = page.rootView.findViewById<GridView>(R.id.gv_find)

    private fun names(grid: GridView) = (0 until grid.adapter.count).map { (grid.adapter.getItem(it) as BookBean).name }

    /** Taps go through QUtils.isFastClick, which drops a tap within a second of the last one. */
    private fun tapGrid(grid: GridView, position: Int) {
        // 1001 ms clears the one-second window even right after another tap.
        Thread.sleep(1001)
        grid.performItemClick(grid.adapter.getView(position, null, grid), position, position.toLong())
    }

    private fun tap(view: View) {
        Thread.sleep(1001)
        view.performClick()
    }

    @Test
    fun discoverWithoutSwitchesReopensOnTheSavedComicTabAndTheNovelTabOpensTheDetails() {
        // Index 1 is saved as the last tab; with no switches, only the novel and comic tabs exist.
        CatchUtils.setAppParams(1) // 漫画 was the last tab
        val main = mainScreen(null)
        val find = find(main)
        val tabs = find.rootView.findViewById<RadioGroup>(R.id.rg_class_view)
        assertEquals(listOf("小说", "漫画"), (0 until tabs.childCount).map { (tabs.getChildAt(it) as RadioButton).text.toString() })
        val comic = page(find, FragmentFindComic::class.java)
        val book = page(find, FragmentFindBook::class.java)
        // The comic page is shown and loaded while the novel page stays hidden.
        idleUntil { !comic.isHidden && grid(comic).adapter?.count == 2 }
        assertTrue(book.isHidden)
        assertEquals(listOf("星海漫游", "猫咪侦探社"), names(grid(comic)))

        tabs.check(tabs.getChildAt(0).id)
        idleUntil { !book.isHidden && comic.isHidden && grid(book).adapter?.count == 3 }
        // Choosing the novel tab saves index 0 as the last tab.
        assertEquals(0, CatchUtils.getAppParams().moduleSite)
        assertEquals(listOf("青云志异", "长街旧事", "青灯夜话"), names(grid(book)))
        tapGrid(grid(book), 0)
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(BookDetailsActivity::class.java.name, intent.component!!.className)
        assertEquals(listOf("青云志异", 1, "book"),
            listOf(intent.getStringExtra("name"), intent.getIntExtra("web_id", 0), intent.getStringExtra("type")))
    }

    @Test
    fun aTabTagReachesItsOwnPageWhenAModuleBeforeItIsSwitchedOff() {
        // Saved tab 3 is the voice tab.
        CatchUtils.setAppParams(3) // 听书 was the last tab
        val main = mainScreen(ModuleSwitchBean().apply { book = 0; comic = 1; vod = 1; music = 1 })
        val find = find(main)
        val tabs = find.rootView.findViewById<RadioGroup>(R.id.rg_class_view)
        // With novels off, the tabs keep the tags 1, 2 and 3 rather than their positions 0, 1 and
        // 2, so saved tab 3 still reaches the voice page.
        assertEquals(listOf(1, 2, 3), (0 until tabs.childCount).map { tabs.getChildAt(it).tag })
        val voice = page(find, FragmentFindVoice::class.java)
        idleUntil { !voice.isHidden }
        // The voice page has nothing to list and shows its empty state.
        assertEquals(View.VISIBLE, voice.rootView.findViewById<View>(R.id.no_message).visibility)

        val video = page(find, FragmentFindVideo::class.java)
        val comic = page(find, FragmentFindComic::class.java)
        // The video tab is found by its tag, not its position.
        tabs.check(tabs.findViewWithTag<View>(2).id)
        idleUntil { !video.isHidden && voice.isHidden && grid(video).adapter?.count == 2 }
        assertNull("the comic page loads only when its tab is chosen", grid(comic).adapter)
        tapGrid(grid(video), 1)
        val play = shadowOf(main).nextStartedActivity
        assertEquals(VideoDetailsActivity::class.java.name, play.component!!.className)
        // Position 1 is the second video title.
        assertEquals("山城暮色", play.getStringExtra("name"))

        tabs.check(tabs.findViewWithTag<View>(1).id)
        idleUntil { !comic.isHidden && video.isHidden && grid(comic).adapter?.count == 2 }
        // The saved tab is the tag 1, even though that tab sits at position 0.
        assertEquals(1, CatchUtils.getAppParams().moduleSite)
        tapGrid(grid(comic), 0)
        assertEquals("comic", shadowOf(main).nextStartedActivity.getStringExtra("type"))
    }

    @Test
    fun withEveryModuleOffDiscoverShowsTheNoNetworkStateAndSearchStillOpens() {
        // Every field keeps its default, so every module is off.
        val main = mainScreen(ModuleSwitchBean())
        val find = find(main)
        assertEquals(View.VISIBLE, find.rootView.findViewById<View>(R.id.iv_not_network).visibility)
        tap(find.rootView.findViewById(R.id.iv_search))
        val open = shadowOf(main).nextStartedActivity
        assertEquals(WebSearchActivity::class.java.name, open.component!!.className)
        // With no module on, the search opens with an empty type; with novels on it opens with
        // "book".
        assertEquals("", open.getStringExtra("type"))
    }

    @Test
    fun webSearchFromDiscoverStreamsTheHitsOfEverySiteKeepsTheHistoryAndOpensAHit() {
        val main = mainScreen(serverSwitches())
        tap(find(main).rootView.findViewById(R.id.iv_search))
        val open = shadowOf(main).nextStartedActivity
        assertEquals("book", open.getStringExtra("type"))
        val controller = Robolectric.buildActivity(WebSearchActivity::class.java, open).setup()
        val search = controller.get()
        search.findViewById<EditText>(R.id.et_search).setText("青云")
        search.findViewById<View>(R.id.tv_search).performClick()
        val list = search.findViewById<RecyclerView>(R.id.recyclerview)
        // searchBool becomes false once every site has answered.
        idleUntil { !QUtils.searchBool }
        val hits = (list.adapter as WebSearchAdapter).list!!
        // 悦来书屋 answers only its rule's first header (Referer), which 墨香书阁 after it refuses
        assertEquals(listOf("青云志异" to "悦来书屋", "青云志异" to "墨香书阁"), hits.map { it.name to it.book_source })
        // The stored source row for the title keeps the newest chapter read from the site.
        assertEquals("第三章 残经", SqlDataUtils.selectSourceListByName("青云志异", 2, 1)[0].new_chapter)

        // Measuring and laying out the list by hand creates the row view holders that
        // findViewHolderForAdapterPosition needs.
        list.measure(0, 0)
        list.layout(0, 0, 1080, 1920)
        // Row 1 is the second site's hit, so the details screen opens with web_id 2.
        tap(list.findViewHolderForAdapterPosition(1)!!.itemView.findViewById(R.id.root_layout))
        val details = shadowOf(search).nextStartedActivity
        assertEquals(BookDetailsActivity::class.java.name, details.component!!.className)
        assertEquals(listOf("青云志异", 2, "book"),
            listOf(details.getStringExtra("name"), details.getIntExtra("web_id", 0), details.getStringExtra("type")))

        search.findViewById<EditText>(R.id.et_search).setText("")
        assertEquals(View.VISIBLE, search.findViewById<View>(R.id.history_layout).visibility)
        // Emptying the query shows the history, with the last search first.
        assertEquals("青云", search.findViewById<ListView>(R.id.lv_history).adapter.getItem(0))
        search.findViewById<View>(R.id.tv_clear_history).performClick()
        assertEquals(View.GONE, search.findViewById<View>(R.id.history_layout).visibility)

        // A new search starts and the screen is destroyed while it runs; leaving must reset
        // searchBool.
        search.findViewById<EditText>(R.id.et_search).setText("青")
        search.findViewById<View>(R.id.tv_search).performClick()
        assertTrue(QUtils.searchBool)
        controller.pause().stop().destroy()
        assertFalse("leaving stops the search", QUtils.searchBool)
    }

    @Test
    fun videoSearchListsTheVideoSitesHitsFilledFromTheirPages() {
        val main = mainScreen(serverSwitches())
        // An intent that carries a name starts the search on launch, with no tap.
        val byName = Intent(main, WebSearchActivity::class.java).putExtra("name", "山").putExtra("type", "video")
        val search = Robolectric.buildActivity(WebSearchActivity::class.java, byName).setup().get()
        idleUntil { !QUtils.searchBool }
        val hits = (search.findViewById<RecyclerView>(R.id.recyclerview).adapter as WebSearchAdapter).list!!
        assertEquals(listOf("山海行记", "山城暮色"), hits.map { it.name })
        // The first hit's author and newest episode are filled from the site's pages, along with
        // the site name and read type 3.
        assertEquals(listOf("周远", "第03集 雪山", "悦来影视", 3), hits[0].let { listOf(it.author, it.new_chapter, it.book_source, it.book_read_type) })
    }

    @Test
    fun aSearchStartedWhileAnotherRunsShowsAndKeepsOnlyItsOwnHits() {
        val main = mainScreen(serverSwitches())
        val first = Intent(main, WebSearchActivity::class.java).putExtra("name", "青").putExtra("type", "book")
        val search = Robolectric.buildActivity(WebSearchActivity::class.java, first).setup().get()
        val hits = { (search.findViewById<RecyclerView>(R.id.recyclerview).adapter as WebSearchAdapter).list!!.map { it.name to it.book_source } }
        // The test waits only for the first hit, so the second search begins while the first is
        // still running.
        idleUntil { hits().isNotEmpty() } // the first hit of 青, the others still to come
        search.findViewById<EditText>(R.id.et_search).setText("长街")
        search.findViewById<View>(R.id.tv_search).performClick()
        idleUntil { !QUtils.searchBool && hits().isNotEmpty() }
        // Only the second query's hit remains; nothing from the first query is left.
        assertEquals(listOf("长街旧事" to "悦来书屋"), hits())
        // The stored results for 长街, read back with 1 and 2, match the shown hits exactly.
        assertEquals(hits(), (1..2).flatMap { SqlDataUtils.selectSearchByName("长街", it, 1) }.map { it.name to it.book_source })
    }

    @Test
    fun aSiteSwitchedOffInTheSiteManagerIsLeftOutOfTheSearch() {
        val main = mainScreen(serverSwitches())
        tap(find(main).rootView.findViewById(R.id.website_manage))
        val open = shadowOf(main).nextStartedActivity
        assertEquals(WebsiteManageActivity::class.java.name, open.component!!.className)
        val manage = Robolectric.buildActivity(WebsiteManageActivity::class.java, open).setup().get()
        val list = manage.findViewById<RecyclerView>(R.id.recyclerview)
        list.measure(0, 0)
        list.layout(0, 0, 1080, 1920)
        // Both novel sites are listed.
        assertEquals(2, list.adapter!!.itemCount)
        val second = list.findViewHolderForAdapterPosition(1)!!.itemView
        // In this list, the newest_chapter view shows the site's name.
        assertEquals("墨香书阁", second.findViewById<TextView>(R.id.newest_chapter).text.toString())
        val switch = second.findViewById<SwitchButton>(R.id.sw_button)
        assertTrue(switch.isChecked)
        // Switching the site off stores 0 for site 2's address, while site 1 stays at 1.
        switch.performClick()
        val novel2 = CatchUtils.getOneRule(2, "book").url
        assertEquals(0, SqlDataUtils.selectWebsite(novel2))
        assertEquals(1, SqlDataUtils.selectWebsite(CatchUtils.getOneRule(1, "book").url))

        val byName = Intent(main, WebSearchActivity::class.java).putExtra("name", "青云志异").putExtra("type", "book")
        val search = Robolectric.buildActivity(WebSearchActivity::class.java, byName).setup().get()
        idleUntil { !QUtils.searchBool }
        val hits = (search.findViewById<RecyclerView>(R.id.recyclerview).adapter as WebSearchAdapter).list!!
        // Only site 1 is searched, so only its hit appears.
        assertEquals(listOf("悦来书屋"), hits.map { it.book_source })
    }

    @Test
    fun changeSourceFindsTheSitesThatCarryTheBookMarksTheCurrentOneAndReturnsTheChosenOne() {
        val main = mainScreen(serverSwitches())
        val book = Intent(main, BookDetailsActivity::class.java)
            .putExtra("name", "青云志异").putExtra("web_id", 1).putExtra("type", "book")
        val details = Robolectric.buildActivity(BookDetailsActivity::class.java, book).setup().get()
        // changeSource is called directly; it starts the site list for a result with request code
        // 101.
        details.changeSource()
        val open = shadowOf(details).nextStartedActivityForResult
        assertEquals(101, open.requestCode)
        val sources = Robolectric.buildActivity(WebsiteListActivity::class.java, open.intent).setup().get()
        val list = sources.findViewById<RecyclerView>(R.id.recyclerview)
        // The test waits until both rows are listed and the empty state is hidden.
        idleUntil { list.adapter!!.itemCount == 2 && sources.findViewById<View>(R.id.no_message).visibility == View.GONE }
        // Searching the sites stores one source row for the title from site 2.
        assertEquals(1, SqlDataUtils.selectSourceListByName("青云志异", 2, 1).size)
        list.measure(0, 0)
        list.layout(0, 0, 1080, 1920)
        val rows = (0..1).map { list.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<View>(R.id.root_layout) }
        assertEquals(listOf("悦来书屋", "墨香书阁"), rows.map { it.findViewById<TextView>(R.id.item_source).text.toString().removePrefix("来源：") })
        // The current source's row has no click listener, so it cannot be picked.
        assertFalse("the current source is not offered", rows[0].hasOnClickListeners())
        rows[1].performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(sources).resultCode)
        // The chosen row returns its site's web_id as the result.
        assertEquals(2, shadowOf(sources).resultIntent.getIntExtra("web_id", 0))
    }
}
