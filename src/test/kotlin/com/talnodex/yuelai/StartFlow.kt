/*
 * Drives the app's launch for tests. toMain grants the runtime permissions, starts StartActivity,
 * waits until it starts another activity, checks that activity is MainActivity and builds it from
 * that same intent. shownTexts walks the view tree depth-first and collects the texts a user could
 * see. Both shown callers point TestBackend before calling toMain.
 */
package com.talnodex.yuelai

import android.Manifest
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.talnodex.yuelai.net.TestBackend
import com.talnodex.yuelai.ui.activity.MainActivity
import com.talnodex.yuelai.ui.activity.StartActivity
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The start flow as a user starts it: StartActivity (permissions already granted) on to MainActivity. */
object StartFlow {
    fun toMain(): MainActivity {
        // Granted before StartActivity is built, so it finds the permissions already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
        )
        val start = Robolectric.buildActivity(StartActivity::class.java).setup().get()
        TestBackend.idleUntil { shadowOf(start).peekNextStartedActivity() != null }
        // Takes the intent peeked at above, so the assertion checks the first activity
        // StartActivity started.
        val intent = shadowOf(start).nextStartedActivity
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        // Building from that intent hands MainActivity whatever extras StartActivity put in it.
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return main
    }

    /** The texts of the visible views, in layout order. */
    fun shownTexts(view: View, out: MutableList<String> = ArrayList()): List<String> {
        // A hidden view stops the descent, so the texts of its children are skipped even if the
        // children are visible themselves.
        if (view.visibility != View.VISIBLE) return out
        if (view is TextView && view.text.isNotBlank()) out.add(view.text.toString())
        if (view is ViewGroup) for (i in 0 until view.childCount) shownTexts(view.getChildAt(i), out)
        return out
    }
}
