package com.talnodex.yuelai.mine

import android.app.Activity
import android.app.AlertDialog
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.RadioGroup
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.talnodex.yuelai.R
import com.talnodex.yuelai.ui.base.BaseFragment
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Lets posted work, broadcasts and layout passes on the main looper run. */
fun settle() {
    repeat(5) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
    }
}

/** A user's tap; spaced past QUtils.isFastClick's one-second guard, which the app's taps go through. */
fun tap(v: View) {
    Thread.sleep(1001)
    v.performClick()
    settle()
}

/** The page of type [T] that [activity]'s pager holds. */
inline fun <reified T : BaseFragment> page(activity: FragmentActivity): T =
    activity.supportFragmentManager.fragments.filterIsInstance<T>().first()

/** The rows a list page shows. */
fun rows(page: BaseFragment): List<View> {
    val list = page.rootView.findViewById<RecyclerView>(R.id.recyclerview)
    return (0 until list.childCount).map { list.getChildAt(it) }
}

/** A user's pull down on a list page's top, which refreshes it. */
fun pull(page: BaseFragment) {
    val list = page.rootView.findViewById<RecyclerView>(R.id.recyclerview)
    list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
    list.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 10f, 500f, 0))
    list.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 10f, 1000f, 0))
    settle()
}

fun names(page: BaseFragment): List<String> = rows(page).map { it.findViewById<TextView>(R.id.itemShelf_tv_name).text.toString() }

/** The tab button at [index] of a tabbed screen (download manager, reading history). */
fun tab(activity: Activity, index: Int): View = activity.findViewById<RadioGroup>(R.id.rg_class_view).getChildAt(index)

/** Answers the open confirmation dialog: 确定 when [confirm], else 取消. */
fun answerDialog(confirm: Boolean) {
    ShadowAlertDialog.getLatestAlertDialog().getButton(if (confirm) AlertDialog.BUTTON_POSITIVE else AlertDialog.BUTTON_NEGATIVE).performClick()
    settle()
}
