/*
 * Drives the shelf tab of MainActivity and the screens it opens: one page per switched-on module,
 * readers opened at the saved chapter, the kept tab choice, search, invite and the shelf manager.
 * Rows are written straight to the local shelf with shelve and, where a user is logged in, to the
 * server too. The tap helper clears QUtils's last-click time before each click, so quick clicks in
 * a row all count. layout measures views at 1080x1920, so RecyclerViews create the row holders the
 * tests click. idle runs the main looper's queued work between steps.
 */
package com.talnodex.yuelai.shelf

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ListView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.core.view.children
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import backend.BackendServer
import com.talnodex.yuelai.R
import com.talnodex.yuelai.bean.BaseBean
import com.talnodex.yuelai.bean.BookBean
import com.talnodex.yuelai.bean.ModuleSwitchBean
import com.talnodex.yuelai.bean.WebsiteRuleBean
import com.talnodex.yuelai.comic.ui.ComicImgAdapter
import com.talnodex.yuelai.comic.ui.ComicReadActivity
import com.talnodex.yuelai.details.Screens
import com.talnodex.yuelai.net.TestBackend
import com.talnodex.yuelai.net.TestBackend.call
import com.talnodex.yuelai.net.TestBackend.idleUntil
import com.talnodex.yuelai.net.TestBackend.ok
import com.talnodex.yuelai.read.ui.BookReadActivity
import com.talnodex.yuelai.ui.activity.InviteFriendsActivity
import com.talnodex.yuelai.ui.activity.MainActivity
import com.talnodex.yuelai.ui.activity.ShelfMangerActivity
import com.talnodex.yuelai.ui.activity.WebSearchActivity
import com.talnodex.yuelai.ui.adapter.ShelfAdapter
import com.talnodex.yuelai.ui.adapter.ShelfFragmentAdapter
import com.talnodex.yuelai.ui.base.BaseFragment
import com.talnodex.yuelai.ui.fragment.FragmentShelf
import com.talnodex.yuelai.ui.fragment.FragmentShelfBook
import com.talnodex.yuelai.ui.fragment.FragmentShelfCartoon
import com.talnodex.yuelai.ui.fragment.FragmentShelfVideo
import com.talnodex.yuelai.ui.fragment.FragmentShelfVoice
import com.talnodex.yuelai.utils.CatchUtils
import com.talnodex.yuelai.utils.QUtils
import com.talnodex.yuelai.utils.SqlDataUtils
import com.talnodex.yuelai.video.ui.VideoDetailsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ShelfTest {

    /**
     * Logs out and points the app at the server before each test.
     */
    @Before
    fun setUp() = TestBackend.point()

    @Test
    fun eachSwitchedOnModuleHasAPageListingItsShelfNewestFirstAndATapOpensTheReaderAtTheSavedChapter() {
        // All four modules on gives four tabs.
        QUtils.setMModuleSwitch(switches(book = 1, comic = 1, vod = 1, music = 1))
        // Type 1 is book, 2 comic and 3 video; the last argument is the saved chapter index.
        shelve("旧书", 1, 3)
        shelve("新书", 1, 7)
        shelve("漫画一", 2, 4)
        shelve("影片一", 3, 2)
        val main = mainOnShelf()
        val shelf = shelf(main)
        val tabs = shelf.rootView.findViewById<RadioGroup>(R.id.rg_class_view)
        // The tabs follow the switched-on modules in order.
        assertEquals(listOf("小说", "漫画", "影视", "听书"), tabs.children.map { (it as RadioButton).text.toString() }.toList())

        val books = page<FragmentShelfBook>(shelf)
        // The newer book is listed first.
        assertEquals(listOf("新书", "旧书"), names(books))
        val read = tapRow(main, books)
        assertEquals(BookReadActivity::class.java.name, read.component!!.className)
        // The reader gets the tapped row's book with its saved chapter, 7.
        assertEquals(listOf("新书", 7), (read.getSerializableExtra("book") as BookBean).let { listOf(it.name, it.chapter_index) })
        // Back from the reader (request 2003) MainActivity sends 1000 to "shelf_book".
        shelve("又一本", 1, 0)
        shadowOf(main).receiveResult(read, Activity.RESULT_OK, null)
        idle()
        // The new row comes first.
        assertEquals(listOf("又一本", "新书", "旧书"), names(books))

        tap(tabs.getChildAt(1))
        // Tab 1 is the comic page; a tap there opens the comic reader at chapter 4.
        val comic = tapRow(main, page<FragmentShelfCartoon>(shelf))
        assertEquals(ComicReadActivity::class.java.name, comic.component!!.className)
        assertEquals(listOf("漫画一", 4), (comic.getSerializableExtra("comic") as BookBean).let { listOf(it.name, it.chapter_index) })

        tap(tabs.getChildAt(2))
        val video = tapRow(main, page<FragmentShelfVideo>(shelf))
        assertEquals(VideoDetailsActivity::class.java.name, video.component!!.className)
        // The video row opens details with its name, site 1 and the saved index 2 as playIndex.
        assertEquals(listOf("影片一", 1, 2), listOf(video.getStringExtra("name"), video.getIntExtra("web_id", 0), video.getIntExtra("playIndex", 0)))

        tap(tabs.getChildAt(3))
        // Nothing is shelved for the fourth module, so its page shows the empty-state view.
        assertEquals(View.VISIBLE, page<FragmentShelfVoice>(shelf).rootView.findViewById<View>(R.id.no_message).visibility)
    }

    @Test
    fun aComicAddedOnItsDetailsScreenAndReadOnFromTheComicPageShowsThereAtItsNewChapter() {
        // Music is off here, so tab 1 is still comic.
        QUtils.setMModuleSwitch(switches(book = 1, comic = 1, vod = 1, music = 0))
        Screens.appStarted()
        val main = mainOnShelf()
        val shelf = shelf(main)
        tap(shelf.rootView.findViewById<RadioGroup>(R.id.rg_class_view).getChildAt(1))
        val comics = page<FragmentShelfCartoon>(shelf)
        // Adding on the details screen is enough; the comic page shows the title without the main
        // screen getting a result.
        Screens.details("星海漫游", 1, "comic").findViewById<View>(R.id.add_shelf).performClick()
        idle()
        assertEquals(listOf("星海漫游"), names(comics))

        val open = tapRow(main, comics)
        val reader = Robolectric.buildActivity(ComicReadActivity::class.java, open).setup().get()
        val strip = reader.findViewById<RecyclerView>(R.id.comic_recyclerview)
        // Waits until the first chapter's images are listed, then until the next chapter's are,
        // after iv_down_chapter.
        Screens.idleUntil { (strip.adapter as ComicImgAdapter).mData.orEmpty().any { "/1/1/" in it } }
        reader.findViewById<View>(R.id.iv_down_chapter).performClick()
        Screens.idleUntil { (strip.adapter as ComicImgAdapter).mData.orEmpty().any { "/1/2/" in it } }
        reader.findViewById<View>(R.id.comic_tv_back).performClick()
        // Result code 2005 back on the main screen reloads the comic page.
        shadowOf(main).receiveResult(open, 2005, null)
        idle()
        // The shelf row now opens at chapter index 1, and its text shows the second chapter.
        assertEquals(1, (tapRow(main, comics).getSerializableExtra("comic") as BookBean).chapter_index)
        val row = comics.rootView.findViewById<RecyclerView>(R.id.recyclerview).findViewHolderForAdapterPosition(0)!!.itemView
        assertTrue(row.findViewById<TextView>(R.id.itemShelf_tv_chapter).text.contains("第2话"))
    }

    @Test
    fun aVideoAddedOnItsDetailsScreenAndPlayedOnFromTheVideoPageShowsThereAtItsNewEpisode() {
        QUtils.setMModuleSwitch(switches(book = 1, comic = 1, vod = 1, music = 0))
        // Video rules are stored under "video" so the details screen can fetch episodes.
        CatchUtils.setAppRule("video", ok(call<BaseBean<WebsiteRuleBean>> { s, cb -> s.getVideoRule(emptyMap(), cb) }).list!!)
        val main = mainOnShelf()
        val shelf = shelf(main)
        tap(shelf.rootView.findViewById<RadioGroup>(R.id.rg_class_view).getChildAt(2))
        val videos = page<FragmentShelfVideo>(shelf)
        val intent = Intent(main, VideoDetailsActivity::class.java).putExtra("name", "山海行记").putExtra("web_id", 1)
        // Adding from the video details screen alone puts the title on the video page.
        player(intent).findViewById<View>(R.id.add_shelf).performClick()
        idle()
        assertEquals(listOf("山海行记"), names(videos))

        val open = tapRow(main, videos)
        val list = player(open).findViewById<ListView>(R.id.lv_episode)
        // Clicking episode position 2 records it as the play position.
        list.performItemClick(list.adapter.getView(2, null, list), 2, 2)
        // A cancelled result still reloads the page, so the row opens at playIndex 2.
        shadowOf(main).receiveResult(open, Activity.RESULT_CANCELED, null)
        idle()
        assertEquals(2, tapRow(main, videos).getIntExtra("playIndex", 0))
    }

    @Test
    fun theChosenTabIsKeptByModuleAndReachesItsOwnPageWhenAModuleBeforeItIsOff() {
        // The shelf tab in a host of its own.
        QUtils.setMModuleSwitch(switches(book = 0, comic = 1, vod = 1, music = 1))
        // Builds the shelf in a plain FragmentActivity, so no MainActivity state is involved.
        val shelf = hostedShelf()
        val tabs = shelf.rootView.findViewById<RadioGroup>(R.id.rg_class_view)
        tap(tabs.getChildAt(1)) // 影视, module 2, page 1
        assertTrue(currentPage(shelf) is FragmentShelfVideo)
        // The choice is stored as module 2, not as the page index 1, since book is off.
        assertEquals(2, CatchUtils.getAppParams().moduleSite)

        // A new shelf must restore the video tab from the stored module and show its page.
        val again = hostedShelf()
        val checked = again.rootView.findViewById<RadioGroup>(R.id.rg_class_view).let { it.findViewById<RadioButton>(it.checkedRadioButtonId) }
        assertEquals("影视", checked.text.toString())
        assertTrue(currentPage(again) is FragmentShelfVideo)
    }

    @Test
    fun searchOpensWebSearchWithTheTabsTypeAndInviteSharesTheServersTextAndLink() {
        QUtils.setMModuleSwitch(switches(book = 1, comic = 1, vod = 1, music = 0))
        val main = mainOnShelf()
        val shelf = shelf(main)
        tap(shelf.rootView.findViewById<RadioGroup>(R.id.rg_class_view).getChildAt(1))
        // Search started from the comic tab passes type "comic" and an empty name.
        tap(shelf.rootView.findViewById(R.id.iv_search))
        val search = shadowOf(main).nextStartedActivity
        assertEquals(WebSearchActivity::class.java.name, search.component!!.className)
        assertEquals(listOf("", "comic"), listOf(search.getStringExtra("name"), search.getStringExtra("type")))

        // Invite needs a logged-in user, whose uid ends the share link.
        val user = TestBackend.newUser()
        tap(shelf.rootView.findViewById(R.id.iv_invite_view))
        val inviteIntent = shadowOf(main).nextStartedActivity
        assertEquals(InviteFriendsActivity::class.java.name, inviteIntent.component!!.className)
        val invite = Robolectric.buildActivity(InviteFriendsActivity::class.java, inviteIntent).setup().get()
        val text = invite.findViewById<TextView>(R.id.tv_share_text)
        // The share text arrives from the server, so the test waits for it.
        idleUntil { text.text.endsWith("/share?uid=${user.uid}") }
        invite.findViewById<View>(R.id.tv_share).performClick()
        val chooser = shadowOf(invite).nextStartedActivity
        // Sharing wraps a send intent in a chooser; the text sent must equal the text shown.
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(text.text.toString(), send.getStringExtra(Intent.EXTRA_TEXT))
        assertTrue(text.text.startsWith("悦来："))
    }

    @Test
    fun shelfManagerSelectsAndDeletesLocallyAndOnTheServerAndTheShelfReloads() {
        QUtils.setMModuleSwitch(switches(book = 1, comic = 1, vod = 1, music = 0))
        TestBackend.newUser()
        for ((i, name) in listOf("甲", "乙", "丙").withIndex()) {
            // Each book goes to the local shelf and, through getBookAdd, to the user's server
            // shelf, so both hold the same three names.
            shelve(name, 1, i)
            ok(call<BookBean> { s, cb ->
                s.getBookAdd(mapOf("type" to "cases", "web_id" to 1, "chapter_url" to "", "chapter_name" to "", "book_name" to name, "book_pic" to ""), cb)
            })
        }
        val main = mainOnShelf()
        val shelf = shelf(main)
        tap(shelf.rootView.findViewById(R.id.iv_shelf_manager))
        val managerIntent = shadowOf(main).nextStartedActivity
        assertEquals(ShelfMangerActivity::class.java.name, managerIntent.component!!.className)
        assertEquals("book", managerIntent.getStringExtra("type"))

        val manager = Robolectric.buildActivity(ShelfMangerActivity::class.java, managerIntent).setup().get()
        val rv = manager.findViewById<RecyclerView>(R.id.recyclerview)
        // Lays out the list so the row holders exist.
        layout(rv)
        val deleteLabel = manager.findViewById<TextView>(R.id.tv_delete)
        val selectAll = manager.findViewById<TextView>(R.id.select_all)
        // The selection icon is visible from the start.
        assertEquals(View.VISIBLE, rv.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.itemShelf_iv_state).visibility)
        // A long click followed by a click leaves one row selected.
        rv.findViewHolderForAdapterPosition(0)!!.itemView.performLongClick()
        rv.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertEquals("删除(1)", deleteLabel.text.toString())
        // Select-all toggles: all three rows and the cancel label, then none and the plain label.
        selectAll.performClick()
        assertEquals(listOf("删除(3)", "取消全选"), listOf(deleteLabel.text.toString(), selectAll.text.toString()))
        selectAll.performClick()
        assertEquals(listOf("删除(0)", "全选"), listOf(deleteLabel.text.toString(), selectAll.text.toString()))
        layout(rv)
        rv.findViewHolderForAdapterPosition(0)!!.itemView.performClick() // 丙, the newest
        layout(rv)
        // Position 2 is the oldest row.
        rv.findViewHolderForAdapterPosition(2)!!.itemView.performClick() // 甲
        deleteLabel.performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The label without a count marks the end of the delete.
        idleUntil { deleteLabel.text.toString() == "删除" }

        // The local shelf, the manager's list and the server's shelf must all keep only the
        // undeleted row.
        assertEquals(listOf("乙"), SqlDataUtils.selectShelf("1")!!.map { it.name })
        assertEquals(listOf("乙"), (rv.adapter as ShelfAdapter).list!!.map { it.name })
        val cloud = ok(call<BaseBean<BookBean>> { s, cb -> s.getBookCases(mapOf("type" to "cases"), cb) })
        assertEquals(listOf("乙"), cloud.list!!.map { it.name })

        // Returning from the manager reloads the book page.
        shadowOf(main).receiveResult(managerIntent, Activity.RESULT_CANCELED, null)
        idle()
        assertEquals(listOf("乙"), names(page<FragmentShelfBook>(shelf)))

        // a delete that the server fails is not reported as done, and the book stays on both shelves
        BackendServer.setPrimaryDown(true)
        try {
            layout(rv)
            rv.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
            deleteLabel.performClick()
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            // The failed server call surfaces as this toast.
            idleUntil { ShadowToast.getTextOfLatestToast() == "HTTP 503 Service Unavailable" }
            // The manager stays open, and the local row is not removed.
            assertEquals(listOf(false, listOf("乙")), listOf(manager.isFinishing, SqlDataUtils.selectShelf("1")!!.map { it.name }))
        } finally {
            BackendServer.setPrimaryDown(false)
        }
    }

    @Test
    fun loggedOutTheComicShelfIsManagedLocallyAndItsPageReloadsOnReturn() {
        QUtils.setMModuleSwitch(switches(book = 1, comic = 1, vod = 1, music = 0))
        shelve("甲", 2, 0)
        shelve("乙", 2, 0)
        val main = mainOnShelf()
        val shelf = shelf(main)
        tap(shelf.rootView.findViewById<RadioGroup>(R.id.rg_class_view).getChildAt(1))
        tap(shelf.rootView.findViewById(R.id.iv_shelf_manager))
        val managerIntent = shadowOf(main).nextStartedActivity
        assertEquals("comic", managerIntent.getStringExtra("type"))
        val manager = Robolectric.buildActivity(ShelfMangerActivity::class.java, managerIntent).setup().get()
        val rv = manager.findViewById<RecyclerView>(R.id.recyclerview)
        layout(rv)
        rv.findViewHolderForAdapterPosition(0)!!.itemView.performClick() // 乙, the newest
        manager.findViewById<View>(R.id.tv_delete).performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        // Only the undeleted row is left, and the label drops its count.
        assertEquals(listOf("甲"), (rv.adapter as ShelfAdapter).list!!.map { it.name })
        assertEquals("删除", manager.findViewById<TextView>(R.id.tv_delete).text.toString())

        shadowOf(main).receiveResult(managerIntent, Activity.RESULT_CANCELED, null)
        idle()
        // The comic page reloads on return and shows the same single row.
        assertEquals(listOf("甲"), names(page<FragmentShelfCartoon>(shelf)))
    }

    /**
     * Builds the switch bean from four ints, 1 on and 0 off.
     */
    private fun switches(book: Int, comic: Int, vod: Int, music: Int) = ModuleSwitchBean().also {
        it.book = book
        it.comic = comic
        it.vod = vod
        it.music = music
    }

    /** A shelf row as BookDetailsActivity / ComicReadActivity write it; each later one is newer. */
    private fun shelve(name: String, type: Int, chapterIndex: Int) {
        // Only the fields the shelf pages read are set. The chapter name is one above the index,
        // so index 3 gives chapter 4.
        val book = BookBean()
        book.name = name
        book.web_id = 1
        book.book_read_type = type
        book.new_chapter = "第${chapterIndex + 1}章"
        book.chapter_index = chapterIndex
        SqlDataUtils.addShelf(book)
        // The newest-first assertions rely on this pause between writes.
        Thread.sleep(5)
    }

    private fun mainOnShelf(): MainActivity {
        // Builds the main screen and runs its startup work.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        // Switches to the shelf tab, then lays out the shelf so its pages and rows get a size.
        main.findViewById<View>(R.id.rb_shelf).performClick()
        idle()
        layout(shelf(main).rootView)
        idle()
        return main
    }

    private fun player(intent: Intent): VideoDetailsActivity {
        val player = Robolectric.buildActivity(VideoDetailsActivity::class.java, intent).setup().get()
        // The episode list's adapter is set only once the details have loaded.
        idleUntil { player.findViewById<ListView>(R.id.lv_episode).adapter != null }
        return player
    }

    private fun hostedShelf(): FragmentShelf {
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val shelf = FragmentShelf()
        // commitNow attaches the fragment at once, so its rootView is ready for layout.
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, shelf).commitNow()
        layout(shelf.rootView)
        idle()
        return shelf
    }

    /**
     * Throws NoSuchElementException if the main screen has no FragmentShelf.
     */
    private fun shelf(main: MainActivity) = main.supportFragmentManager.fragments.first { it is FragmentShelf } as FragmentShelf

    /**
     * Finds the shelf's child page of type T; throws if that page was never created.
     */
    private inline fun <reified T : BaseFragment> page(shelf: FragmentShelf): T =
        shelf.childFragmentManager.fragments.filterIsInstance<T>().first()

    private fun currentPage(shelf: FragmentShelf): BaseFragment {
        val pager = shelf.rootView.findViewById<ViewPager>(R.id.vp_pager)
        // Asks the pager's adapter for the page at the current item.
        return (pager.adapter as ShelfFragmentAdapter).getItem(pager.currentItem) as BaseFragment
    }

    /**
     * Reads the names straight from the page's ShelfAdapter list.
     */
    private fun names(page: BaseFragment) =
        (page.rootView.findViewById<RecyclerView>(R.id.recyclerview).adapter as ShelfAdapter).list!!.map { it.name }

    /** Taps the first row of a shelf page and returns the intent it started. */
    private fun tapRow(main: MainActivity, page: BaseFragment): Intent {
        val rv = page.rootView.findViewById<RecyclerView>(R.id.recyclerview)
        // Without layout the RecyclerView has no holder at position 0.
        layout(rv)
        tap(rv.findViewHolderForAdapterPosition(0)!!.itemView)
        return shadowOf(main).nextStartedActivity
    }

    private fun layout(v: View) {
        // Exact 1080x1920 specs give the view that size whatever its layout params ask for.
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        v.layout(0, 0, 1080, 1920)
    }

    /** A user's tap: QUtils.isFastClick lets through one tap per second, so the clock of the last tap is cleared. */
    private fun tap(v: View) {
        // The field is static, so null is passed as the receiver; 0 makes the next click count as
        // the first.
        QUtils::class.java.getDeclaredField("lastClickTime").apply { isAccessible = true }.setLong(null, 0L)
        v.performClick()
        // Runs whatever the click queued before the caller checks the result.
        idle()
    }

    /**
     * Runs the work already queued on the main looper.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
