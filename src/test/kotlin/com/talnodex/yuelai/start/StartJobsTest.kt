/*
 * Robolectric tests of the app's start path: MyApplication.onCreate, StartActivity's permission
 * request, the init call with its host switch, and the screen it opens next. The tests share
 * static state in QUtils, RequestBean and RClient. setUp clears the parts of it that init fills,
 * so a config or device id left by an earlier test cannot satisfy a later one. The helper next()
 * idles until the splash starts an activity and takes that intent off the queue, and
 * startGranted() opens the splash with the permissions already held.
 */
package com.talnodex.yuelai.start

import android.Manifest
import android.content.Intent
import android.telephony.TelephonyManager
import backend.BackendServer
import com.sun.net.httpserver.HttpServer
import com.talnodex.yuelai.bean.InitBean
import com.talnodex.yuelai.bean.User
import com.talnodex.yuelai.net.RClient
import com.talnodex.yuelai.net.RequestBean
import com.talnodex.yuelai.net.TestBackend
import com.talnodex.yuelai.net.TestBackend.call
import com.talnodex.yuelai.net.TestBackend.idleUntil
import com.talnodex.yuelai.net.TestBackend.ok
import com.talnodex.yuelai.ui.activity.MainActivity
import com.talnodex.yuelai.ui.activity.StartActivity
import com.talnodex.yuelai.ui.base.MyApplication
import com.talnodex.yuelai.utils.ACache
import com.talnodex.yuelai.utils.QUtils
import com.talnodex.yuelai.utils.SqlDataUtils
import java.io.File
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The start jobs: app init, the API host check and the splash screen, from where the app starts them. */
@RunWith(RobolectricTestRunner::class)
class StartJobsTest {
    /**
     * A getter, so the application is looked up each time it is used rather than once when the
     * test object is built.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The five permissions the splash must request, in this order; the test at 110 compares the
     * requested list against it element by element.
     */
    private val perms = arrayOf(
        Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_FINE_LOCATION
    )

    @Before
    fun setUp() {
        TestBackend.point()
        QUtils.setInitBean(null)
        QUtils.setMModuleSwitch(null)
        QUtils.advt = ""
        RequestBean.deviceId = null
    }

    /** Idles until [start] has started its next screen and returns that intent. */
    private fun next(start: StartActivity): Intent {
        // Peeking only waits; reading nextStartedActivity then removes the intent, so a later call
        // sees only a later start, which the once-only test relies on.
        idleUntil { shadowOf(start).peekNextStartedActivity() != null }
        return shadowOf(start).nextStartedActivity
    }

    private fun startGranted(): StartActivity {
        // Granting before setup() means the splash finds the permissions held and goes straight
        // on; the test at 127 shows no request is made then.
        shadowOf(app).grantPermissions(*perms)
        return Robolectric.buildActivity(StartActivity::class.java).setup().get()
    }

    @Test
    fun appStartLoadsFontDbAndConfigAndClearsTheCachesOnlyWhenTheVersionNameChanged() {
        val my = MyApplication.instance
        assertNotNull(my.scoreTypeFace)
        assertEquals("1.0.0", QUtils.verName)
        // A search record and a cache file are seeded: both must survive a start with an unchanged
        // version and be gone after a version change.
        SqlDataUtils.addSeekRecord("斗破苍穹", "book")
        val cached = File(my.cacheDir, "cached").apply { writeText("x") }

        my.onCreate() // the next start, same version
        assertEquals(listOf("斗破苍穹"), SqlDataUtils.selectRecordByType("book"))
        assertTrue(cached.exists())

        // Changing the installed versionName to differ from the stored "lastVersion" in
        // "version_sp" is what triggers the cache and record clearing on the next onCreate.
        shadowOf(my.packageManager).getInternalMutablePackageInfo(my.packageName).versionName = "1.1.0"
        my.onCreate() // the first start after an update
        assertEquals(emptyList<String>(), SqlDataUtils.selectRecordByType("book"))
        assertFalse(cached.exists())
        assertEquals("1.1.0", my.getSharedPreferences("version_sp", 0).getString("lastVersion", null))
    }

    @Test
    fun aStartWhileThePrimaryHostIsDownSwitchesToTheBackupAndTheNextStartBackToThePrimary() {
        // The primary host answers 503 here. The splash must switch to the backup, and the init
        // call at 93 must then succeed through it. The finally block brings the primary back even
        // when an assertion fails, so later tests are not left on the backup.
        BackendServer.setPrimaryDown(true)
        try {
            next(startGranted())
            assertTrue(RClient.API_HOST_BEIYONG_SWITCH)
            ok(call<InitBean> { s, cb -> s.init(RequestBean().getMap(), cb) })
        } finally {
            BackendServer.setPrimaryDown(false)
        }
        next(startGranted())
        assertFalse(RClient.API_HOST_BEIYONG_SWITCH)
    }

    @Test
    fun splashAsksPermissionsSetsTheDeviceIdStoresInitRefreshesTheUserAndSkipsTheMissingAd() {
        val user = TestBackend.newUser() // logged in on an earlier run
        BackendServer.setVip(user.uid) // changed on the server since
        QUtils.user = User() // a new process: only the cached user is left
        QUtils.advt = "{\"openadv\":\"on\"}"
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setDeviceId("860000000000001")

        // Built without granting, so the splash has to request the permissions itself.
        val start = Robolectric.buildActivity(StartActivity::class.java).setup().get()
        assertEquals(perms.toList(), shadowOf(start).lastRequestedPermission.requestedPermissions.toList())
        shadowOf(start).nextStartedActivity // the system's permission prompt
        shadowOf(app).grantPermissions(*perms)
        // The zero-filled IntArray gives PERMISSION_GRANTED for every entry, so the splash
        // proceeds as if the user accepted all five.
        start.onRequestPermissionsResult(123, perms, IntArray(perms.size))
        assertEquals("860000000000001", RequestBean.deviceId)
        assertEquals(MainActivity::class.java.name, next(start).component!!.className)
        assertEquals(1, QUtils.mModuleSwitch!!.book)
        // The init answer cached under "initstr" is what lets the unreachable-backend start at 130
        // still find book enabled.
        assertNotNull(ACache.get(app).getAsString("initstr"))
        // The VIP flag set on the server appears as vip 1, and the cached token is kept, so the
        // user was refreshed rather than logged in again.
        assertEquals(listOf(true, 1, user.token), QUtils.user.let { listOf(it.isLogin, it.vip, it.token) })

        // the next start finds the backend unreachable: the stored config is used, the granted
        // permissions are not asked again and the device id is still set
        System.setProperty("yuelai.api.host", "http://127.0.0.1:1")
        // Clearing the in-memory config and device id leaves the ACache copy and the telephony
        // device id as the only sources for the second start.
        QUtils.setInitBean(null)
        QUtils.setMModuleSwitch(null)
        RequestBean.deviceId = null
        val again = Robolectric.buildActivity(StartActivity::class.java).setup().get()
        assertNull(shadowOf(again).lastRequestedPermission)
        assertEquals("860000000000001", RequestBean.deviceId)
        assertEquals(MainActivity::class.java.name, next(again).component!!.className)
        assertEquals(1, QUtils.mModuleSwitch!!.book)
    }

    @Test
    fun initFailingWithNoStoredConfigStartsTheMainScreenOnce() {
        System.setProperty("yuelai.api.host", "http://127.0.0.1:1")
        val start = startGranted()
        next(start)
        // The sleep and idle give any late init callback time to run, so the null check below
        // catches a second start of the main screen.
        Thread.sleep(500)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertNull(shadowOf(start).nextStartedActivity)
    }

    @Test
    fun aUserAnswerWithoutDataStillGoesOnToTheMainScreen() {
        TestBackend.newUser() // cached by an earlier run
        // Port 0 takes a free port; every path gets code 1 with no data field, the user answer
        // this test needs.
        val empty = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        empty.createContext("/") { ex ->
            val body = "{\"code\":1,\"msg\":\"\",\"advert\":\"\"}".toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        empty.start()
        try {
            System.setProperty("yuelai.api.host", "http://127.0.0.1:${empty.address.port}")
            assertEquals(MainActivity::class.java.name, next(startGranted()).component!!.className)
        } finally {
            empty.stop(0)
        }
    }
}
