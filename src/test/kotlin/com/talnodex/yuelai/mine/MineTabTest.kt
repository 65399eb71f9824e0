/*
 * A Robolectric test of the mine page inside MainActivity. setUp points TestBackend and grants
 * permissions before the activity is built. The test checks the logged-out label and that tapping
 * it opens LoginActivity. It then does LoginActivity's work itself: registering through the
 * backend, storing the user in QUtils and delivering RESULT_OK. Next it makes the account VIP on
 * the backend, stores the refreshed user and switches back to the page, which must show the new
 * level. The history and download entries must open their screens.
 */
package com.talnodex.yuelai.mine

import android.Manifest
import android.app.Activity
import android.widget.TextView
import backend.BackendServer
import com.talnodex.yuelai.R
import com.talnodex.yuelai.bean.User
import com.talnodex.yuelai.net.TestBackend
import com.talnodex.yuelai.net.TestBackend.call
import com.talnodex.yuelai.net.TestBackend.ok
import com.talnodex.yuelai.ui.activity.LoginActivity
import com.talnodex.yuelai.ui.activity.MainActivity
import com.talnodex.yuelai.ui.activity.ReadHistoryActivity
import com.talnodex.yuelai.ui.fragment.FragmentDownload
import com.talnodex.yuelai.utils.QUtils
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MineTabTest {
    @Before
    fun setUp() {
        TestBackend.point()
        // The permissions are granted in setUp, before any activity exists, so MainActivity starts
        // with them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION
        )
    }

    @Test
    fun theMineTabShowsTheUserLogsInAndOpensTheHistoryAndTheDownloads() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle()
        // rb_home is the button that brings up the page holding the user views.
        main.findViewById<TextView>(R.id.rb_home).performClick()
        settle()
        val name = main.findViewById<TextView>(R.id.tv_user_name)
        val vip = main.findViewById<TextView>(R.id.tv_user_vip)
        assertEquals("未登录，点击登录", name.text.toString())

        tap(main.findViewById(R.id.user_layout))
        val login = shadowOf(main).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        // what LoginActivity keeps before it returns RESULT_OK
        val account = "reader" + System.nanoTime()
        // Registers directly through the backend instead of driving LoginActivity. The result is
        // marked logged in and stored, as the activity would leave it.
        val user = ok(call<User> { s, cb -> s.userRegister(mapOf("username" to account, "password" to "pw"), cb) })
        user.setLogin(true)
        QUtils.setUser(user)
        // Delivering RESULT_OK for the login intent is what should make the page show the stored
        // user.
        shadowOf(main).receiveResult(login, Activity.RESULT_OK, null)
        settle()
        assertEquals(listOf(account, "普通用户"), listOf(name.text.toString(), vip.text.toString()))

        // the account turns VIP while another tab is shown; StartActivity's refresh (user/index) brings it in
        main.findViewById<TextView>(R.id.rb_find).performClick()
        // The VIP change happens on the backend while another tab is showing. The user info
        // fetched next carries the new level.
        BackendServer.setVip(user.uid)
        val info = ok(call<User> { s, cb -> s.userInfo(emptyMap(), cb) })
        info.setLogin(true)
        QUtils.setUser(info)
        // Returning to the tab must redraw the labels from the user now in QUtils.
        main.findViewById<TextView>(R.id.rb_home).performClick()
        settle()
        assertEquals(listOf(account, "VIP会员"), listOf(name.text.toString(), vip.text.toString()))

        // Both entries are tapped through tap, which waits past the fast-click guard between them.
        tap(main.findViewById(R.id.tv_history))
        assertEquals(ReadHistoryActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        tap(main.findViewById(R.id.tv_download))
        assertEquals(FragmentDownload::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }
}
