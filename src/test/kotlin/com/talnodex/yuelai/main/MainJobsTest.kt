/*
 * Robolectric tests for MainActivity's jobs, run against TestBackend and BackendServer. setUp
 * clears the init answer, module switch and update record held in QUtils. Tests that need them
 * call init(), which stores them as StartActivity does, before main() builds the activity. The two
 * update tests change BackendServer's release and set it back to QUtils.verName in finally, so
 * later tests find no newer version. A dialog is only read after the main looper has been idled
 * through a few seconds of simulated time.
 */
package com.talnodex.yuelai.main

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.RadioButton
import android.widget.TextView
import backend.BackendServer
import com.sun.net.httpserver.HttpServer
import com.talnodex.yuelai.R
import com.talnodex.yuelai.bean.BookBean
import com.talnodex.yuelai.bean.InitBean
import com.talnodex.yuelai.comic.ui.ComicReadActivity
import com.talnodex.yuelai.net.RequestBean
import com.talnodex.yuelai.net.TestBackend
import com.talnodex.yuelai.net.TestBackend.call
import com.talnodex.yuelai.net.TestBackend.idleUntil
import com.talnodex.yuelai.net.TestBackend.ok
import com.talnodex.yuelai.ui.activity.MainActivity
import com.talnodex.yuelai.ui.activity.StartActivity
import com.talnodex.yuelai.ui.view.UpdateDialog
import com.talnodex.yuelai.utils.CatchUtils
import com.talnodex.yuelai.utils.QUtils
import com.talnodex.yuelai.utils.SqlDataUtils
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The main screen jobs: update prompt, tabs and rules, exit, the continue-reading banner. */
@RunWith(RobolectricTestRunner::class)
class MainJobsTest {
    /**
     * A getter rather than a stored value, so each use asks RuntimeEnvironment for the application
     * of the test that is running now.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Builds a new ACTION_DOWN back event on every access, so the two presses in the exit test are
     * separate objects.
     */
    private val back get() = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)

    /**
     * Runs before each test: values stored through these QUtils setters by an earlier test cannot
     * carry over into the next one.
     */
    @Before
    fun setUp() {
        TestBackend.point()
        QUtils.setInitBean(null)
        QUtils.setMModuleSwitch(null)
        QUtils.setRenew(null)
    }

    /** Stores init/index's answer as StartActivity does. */
    private fun init(): InitBean {
        // Sends init with RequestBean's map through TestBackend's callback adapter. ok then yields
        // the InitBean that the next two setters store.
        val init = ok(call<InitBean> { s, cb -> s.init(RequestBean().getMap(), cb) })
        QUtils.setInitBean(init)
        // The module switch comes from the same answer's open field, so the rules loaded later
        // match this init.
        QUtils.setMModuleSwitch(init.open)
        return init
    }

    /**
     * setup() takes the activity through create, start and resume. When an intent is given, such
     * as the one StartActivity started, MainActivity receives its extras.
     */
    private fun main(intent: Intent? = null) = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

    /**
     * Idles the main looper for three simulated seconds, so a dialog posted with a shorter delay
     * is already showing. The as? cast returns null when no dialog exists or the latest dialog is
     * of another type.
     */
    private fun latestUpdateDialogAfter2s(): UpdateDialog? {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        return ShadowDialog.getLatestDialog() as? UpdateDialog
    }

    @Test
    fun aNewerForcedReleaseOpensAnUncancelableUpdateDialogWhoseDownloadOpensTheInstaller() {
        // Any bytes will do here: the test only compares them with the saved file at the end.
        val apk = "PK-apk".toByteArray()
        // Port 0 makes the OS pick a free loopback port, which is read back later through
        // files.address.port.
        val files = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // The exact length is sent before the body, so the client gets a fixed-length response.
        files.createContext("/app.apk") { ex -> ex.sendResponseHeaders(200, apk.size.toLong()); ex.responseBody.use { it.write(apk) } }
        files.start()
        // Version 9.9.9 is above the app's own version, and force = 2 is the value this test
        // expects to produce a dialog that cannot be cancelled.
        BackendServer.release("9.9.9", "修复已知问题", force = 2)
        try {
            // The permissions are granted before StartActivity is built, so it finds them already
            // in place when it starts.
            shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_COARSE_LOCATION)
            val start = Robolectric.buildActivity(StartActivity::class.java).setup().get()
            // Waits until StartActivity has started the next activity, because its intent is what
            // main() is given.
            idleUntil { shadowOf(start).peekNextStartedActivity() != null }
            val main = main(shadowOf(start).nextStartedActivity)
            // The !! fails the test at once if no UpdateDialog appeared within the idle window.
            val dialog = latestUpdateDialogAfter2s()!!
            assertTrue(dialog.isShowing)
            assertEquals("修复已知问题", dialog.findViewById<TextView>(R.id.tv_update_text).text.toString())
            assertFalse(shadowOf(dialog).isCancelable)
            // While the forced dialog is up, back is not consumed by the activity and does not
            // close the dialog.
            assertFalse(main.onKeyDown(KeyEvent.KEYCODE_BACK, back))

            // the stand-in's release carries no download address: this test serves the apk
            QUtils.renew!!.downurl = "http://127.0.0.1:${files.address.port}/app.apk"
            // The download runs, so the wait below idles until the activity starts something.
            dialog.findViewById<Button>(R.id.btn_update_ok).performClick()
            idleUntil { shadowOf(main).peekNextStartedActivity() != null }
            // The first start is the unknown-sources settings screen, because installs have not
            // yet been allowed at this point.
            val settings = shadowOf(main).nextStartedActivity
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
            // The install permission must be allowed before the result is delivered. Only then
            // does the result handling go on to start the installer.
            shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
            shadowOf(main).receiveResult(settings, Activity.RESULT_OK, null)
            val install = shadowOf(main).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, install.action)
            assertEquals("application/vnd.android.package-archive", install.type)
            // The installer gets a content URI for update.apk, not a file path.
            assertEquals("content://com.talnodex.yuelai.provider/apk/update.apk", install.data.toString())
            // Byte for byte, the apk at QUtils.getApkPath must equal what the local server sent.
            assertArrayEquals(apk, File(QUtils.getApkPath(main)!!).readBytes())
        } finally {
            // Sets the release back to the app's own version with no notes, then stops the server
            // with no delay.
            BackendServer.release(QUtils.verName, "")
            files.stop(0)
        }
    }

    @Test
    fun initsUpdateBeanOpensACancelableDialogOnlyWhenItsVersionIsNewer() {
        // This is the baseline: the release is left as it is, so no update dialog is expected.
        init()
        main()
        assertNull(latestUpdateDialogAfter2s())

        // This release has no force argument, unlike the forced test.
        BackendServer.release("1.2.0", "新增听书")
        try {
            // init runs again, so the new release answer is stored before the second MainActivity
            // is built.
            init()
            main()
            val dialog = latestUpdateDialogAfter2s()!!
            assertEquals("新增听书", dialog.findViewById<TextView>(R.id.tv_update_text).text.toString())
            // Without the forced flag, the dialog can be dismissed.
            assertTrue(shadowOf(dialog).isCancelable)
        } finally {
            BackendServer.release(QUtils.verName, "")
        }
    }

    @Test
    fun mainScreenLoadsTheSwitchedOnRulesSwitchesTabsAndExitsOnTheSecondBack() {
        val types = listOf("book", "comic", "video")
        // Empties each type's rules first, so the wait below can tell when MainActivity has loaded
        // them.
        types.forEach { CatchUtils.setAppRule(it, emptyList()) }
        init()
        val main = main()
        // Finishes once every type's rule at index 1 has a non-empty name.
        idleUntil { types.all { CatchUtils.getOneRule(1, it).name != "" } }
        // Only book and comic are checked: their rule URLs must be registered as websites.
        assertTrue(listOf("book", "comic").all { SqlDataUtils.selectWebsite(CatchUtils.getOneRule(1, it).url) >= 0 })

        // The list is captured once. The same three fragments are expected in this order, with
        // only the second one visible at first.
        val fragments = main.supportFragmentManager.fragments
        assertEquals(listOf(true, false, true), fragments.map { it.isHidden })
        // Creates a user on the backend. Once rb_home is clicked, the third page should show its
        // name.
        val user = TestBackend.newUser()
        main.findViewById<RadioButton>(R.id.rb_home).performClick()
        // Idling lets the fragment show and hide transaction commit before the check.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(true, true, false), fragments.map { it.isHidden })
        assertEquals(user.username, fragments[2].requireView().findViewById<TextView>(R.id.tv_user_name).text.toString())
        main.findViewById<RadioButton>(R.id.rb_shelf).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(false, true, true), fragments.map { it.isHidden })

        // The first back is consumed: it shows the toast and leaves the activity running. The
        // second back finishes it.
        assertTrue(main.dispatchKeyEvent(back))
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast())
        assertFalse(main.isFinishing)
        main.dispatchKeyEvent(back)
        assertTrue(main.isFinishing)
    }

    @Test
    fun aRecreatedMainScreenHoldsEachPageOnce() {
        // recreate() destroys and rebuilds the activity. Restored pages must not be added a second
        // time, so three fragments with the same hidden pattern are expected.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().recreate().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(true, false, true), main.supportFragmentManager.fragments.map { it.isHidden })
    }

    @Test
    fun continueReadingBannerShowsTheNewestRecordAndOpensItsReader() {
        // Two records are added. The comic is added last, so it is the newest, and the banner
        // should show it.
        SqlDataUtils.addReadHistory(BookBean().apply {
            name = "旧书"; web_id = 1; book_read_type = 1; new_chapter = "第1章"; chapter_list_url = "http://127.0.0.1/b"
        })
        SqlDataUtils.addReadHistory(BookBean().apply {
            name = "漫画甲"; web_id = 1; book_read_type = 2; new_chapter = "第3话"; chapter_index = 2; page_index = 4
            chapter_list_url = "http://127.0.0.1/c"
        })
        val main = main()
        val banner = main.findViewById<View>(R.id.read_record_layout)
        assertEquals(View.VISIBLE, banner.visibility)
        // The title is the name, two spaces, then the chapter.
        assertEquals("漫画甲  第3话", main.findViewById<TextView>(R.id.record_title).text.toString())

        main.findViewById<View>(R.id.record_read).performClick()
        val intent = shadowOf(main).nextStartedActivity
        // The banner opens the reader for the record's type, here the comic reader. Name, site,
        // chapter, page and list URL are passed through unchanged.
        assertEquals(ComicReadActivity::class.java.name, intent.component!!.className)
        val comic = intent.getSerializableExtra("comic") as BookBean
        assertEquals(listOf<Any>("漫画甲", 1, 2, 4, "http://127.0.0.1/c"),
            listOf(comic.name, comic.web_id, comic.chapter_index, comic.page_index, comic.chapter_list_url))
        // Closing hides the banner with GONE, not INVISIBLE.
        main.findViewById<View>(R.id.record_close).performClick()
        assertEquals(View.GONE, banner.visibility)
    }
}
