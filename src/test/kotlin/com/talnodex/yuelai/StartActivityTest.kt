package com.talnodex.yuelai

import android.Manifest
import android.os.Looper
import android.widget.RadioGroup
import com.talnodex.yuelai.ui.activity.MainActivity
import com.talnodex.yuelai.ui.activity.StartActivity
import com.talnodex.yuelai.ui.fragment.FragmentFind
import com.talnodex.yuelai.ui.fragment.FragmentMine
import com.talnodex.yuelai.ui.fragment.FragmentShelf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartActivityTest {
    @Test
    fun withNoBackendReachableTheStartFlowFallsBackToTheMainScreenWithThreeTabs() {
        System.setProperty("yuelai.api.host", "http://127.0.0.1:1") // nothing listens there
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
        )
        val start = Robolectric.buildActivity(StartActivity::class.java).setup().get()
        val deadline = System.currentTimeMillis() + 20_000
        while (shadowOf(start).peekNextStartedActivity() == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        val intent = shadowOf(start).nextStartedActivity
        assertNotNull("StartActivity never went on to the main screen", intent)
        assertEquals(MainActivity::class.java.name, intent.component!!.className)

        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(3, main.findViewById<RadioGroup>(R.id.layout_rg).childCount)
        val fragments = main.supportFragmentManager.fragments.map { it.javaClass }
        assertEquals(listOf(FragmentShelf::class.java, FragmentFind::class.java, FragmentMine::class.java), fragments)
    }
}
