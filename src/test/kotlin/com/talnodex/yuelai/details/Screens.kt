/*
 * Shared helpers for the details tests. appStarted points the app at the test backend, then stores
 * the init config and the novel and comic site rules, each fetched synchronously through call and
 * ok. detailsIntent and details open BookDetailsActivity with name, web_id and type extras, and
 * idleUntil and text let tests wait for and read what a screen shows.
 */
package com.talnodex.yuelai.details

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import com.talnodex.yuelai.R
import com.talnodex.yuelai.bean.BaseBean
import com.talnodex.yuelai.bean.InitBean
import com.talnodex.yuelai.bean.WebsiteRuleBean
import com.talnodex.yuelai.net.RequestBean
import com.talnodex.yuelai.net.TestBackend
import com.talnodex.yuelai.net.TestBackend.call
import com.talnodex.yuelai.net.TestBackend.ok
import com.talnodex.yuelai.ui.activity.BookDetailsActivity
import com.talnodex.yuelai.utils.CatchUtils
import com.talnodex.yuelai.utils.QUtils
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** What StartActivity and MainActivity leave behind (config, rules), and the details screen as the app opens it. */
object Screens {
    /**
     * This is a getter, so each read returns TestBackend.base as it stands at that moment.
     */
    val base get() = TestBackend.base

    fun appStarted() {
        // TestBackend.point is called before any of the fetches below.
        TestBackend.point()
        QUtils.setInitBean(ok(call<InitBean> { s, cb -> s.init(RequestBean().getMap(), cb) }))
        // list!! makes setup fail at once if the server returns no rules.
        CatchUtils.setAppRule("book", ok(call<BaseBean<WebsiteRuleBean>> { s, cb -> s.getWebRule(emptyMap(), cb) }).list!!)
        CatchUtils.setAppRule("comic", ok(call<BaseBean<WebsiteRuleBean>> { s, cb -> s.getComicRule(emptyMap(), cb) }).list!!)
    }

    /** Idles the main looper, letting its clock run on, until [condition] holds (IO threads run meanwhile). */
    fun idleUntil(condition: () -> Boolean) {
        // Waits at most 20 seconds.
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            // Each pass moves the main looper's clock on by 50 ms and runs tasks due by then; the
            // short sleep gives background threads time to post results.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
        // The condition is checked once more after the loop, so a timeout fails with "not in
        // time".
        assertTrue("not in time", condition())
    }

    fun text(act: Activity, id: Int): String = act.findViewById<TextView>(id).text.toString()

    fun detailsIntent(name: String, webId: Int, type: String): Intent =
        Intent(RuntimeEnvironment.getApplication(), BookDetailsActivity::class.java)
            .putExtra("name", name).putExtra("web_id", webId).putExtra("type", type)

    /** Opens the details screen and waits until the site's data is shown. */
    fun details(name: String, webId: Int, type: String): BookDetailsActivity {
        val act = Robolectric.buildActivity(BookDetailsActivity::class.java, detailsIntent(name, webId, type)).setup().get()
        // The author text stays empty until the site's data is shown; a title the site lacks never
        // fills it in.
        idleUntil { text(act, R.id.book_author) != "" }
        return act
    }
}
