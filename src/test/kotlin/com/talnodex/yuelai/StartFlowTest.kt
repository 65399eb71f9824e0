/*
 * Checks the start flow under Robolectric in two cases. With TestBackend answering, the server's
 * module switches end up in QUtils.mModuleSwitch, the main screen gets three tabs, and the sample
 * sites and video rule are stored. With the API host aimed at a port nothing listens on, the same
 * three tabs still appear.
 */
package com.talnodex.yuelai

import android.widget.RadioGroup
import com.talnodex.yuelai.net.TestBackend
import com.talnodex.yuelai.ui.fragment.FragmentFind
import com.talnodex.yuelai.ui.fragment.FragmentMine
import com.talnodex.yuelai.ui.fragment.FragmentShelf
import com.talnodex.yuelai.utils.CatchUtils
import com.talnodex.yuelai.utils.QUtils
import com.talnodex.yuelai.utils.SqlDataUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartFlowTest {
    @Test
    fun startReachesTheMainScreenWithTheServersSwitchesAndStoresItsSites() {
        TestBackend.point()
        val main = StartFlow.toMain()
        // Order is book, comic, vod, music: the server turns on all but music.
        assertEquals(listOf(1, 1, 1, 0), QUtils.mModuleSwitch!!.run { listOf(book, comic, vod, music) })
        assertEquals(3, main.findViewById<RadioGroup>(R.id.layout_rg).childCount)
        assertEquals(listOf(FragmentShelf::class.java, FragmentFind::class.java, FragmentMine::class.java),
            main.supportFragmentManager.fragments.take(3).map { it.javaClass })
        val base = TestBackend.base
        // Sites and rules are stored asynchronously after the main screen opens, so the test waits
        // for the comic site's row (selectWebsite gives -1 while it is absent) and for video rule
        // 1 to have a name.
        TestBackend.idleUntil { SqlDataUtils.selectWebsite("$base/site/comic") != -1 && CatchUtils.getOneRule(1, "video").name != "" }
        for (site in listOf("novel", "novel2", "comic")) assertNotEquals(site, -1, SqlDataUtils.selectWebsite("$base/site/$site"))
    }

    @Test
    fun withNoBackendReachableTheStartFlowFallsBackToTheMainScreenWithThreeTabs() {
        TestBackend.point()
        // Set after TestBackend.point(); this test checks only the tabs, since no server answers
        // for switches or sites.
        System.setProperty("yuelai.api.host", "http://127.0.0.1:1") // nothing listens there
        val main = StartFlow.toMain()
        assertEquals(3, main.findViewById<RadioGroup>(R.id.layout_rg).childCount)
        assertEquals(listOf(FragmentShelf::class.java, FragmentFind::class.java, FragmentMine::class.java),
            main.supportFragmentManager.fragments.take(3).map { it.javaClass })
    }
}
