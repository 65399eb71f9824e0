/*
 * Lays out the reader's text with native graphics and checks that no page shows more text than the
 * content view can hold. The check runs twice, on the default screen and on one 300dp wide. For
 * each screen the chapter cache is cleared, so the text comes from the site after the reader is
 * laid out. The test then pages through chapter 1, checking the fit on every page and collecting
 * the text. The collected text must reach the chapter's last sentence.
 */
package com.talnodex.yuelai.read

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.talnodex.yuelai.R
import com.talnodex.yuelai.bean.BaseBean
import com.talnodex.yuelai.bean.BookBean
import com.talnodex.yuelai.bean.WebsiteRuleBean
import com.talnodex.yuelai.net.TestBackend
import com.talnodex.yuelai.net.TestBackend.call
import com.talnodex.yuelai.net.TestBackend.idleUntil
import com.talnodex.yuelai.net.TestBackend.ok
import com.talnodex.yuelai.read.ui.BookReadActivity
import com.talnodex.yuelai.utils.CatchUtils
import com.talnodex.yuelai.utils.SqlDataUtils
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.time.Duration

/** The novel reader's pages with the text really laid out (native graphics). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BookReadPageFitTest {

    @Test
    fun everyLineOfAChapterIsShownWholeOnSomePageOnTheDefaultAndANarrowScreen() {
        TestBackend.point()
        // Stores the book rules so the reader can fetch from site 1.
        CatchUtils.setAppRule("book", ok(call<BaseBean<WebsiteRuleBean>> { s, cb -> s.getWebRule(emptyMap(), cb) }).list!!)
        val book = BookBean().apply {
            name = "青云志异"; web_id = 1; book_read_type = 1
            chapter_list_url = "${TestBackend.base}/site/novel/book/1"
        }
        // "" keeps the default qualifiers; "+w300dp" narrows the screen.
        for (screen in listOf("", "+w300dp")) {
            // Qualifiers only affect activities built after the call, so they are set before the
            // reader is created.
            if (screen != "") RuntimeEnvironment.setQualifiers(screen)
            SqlDataUtils.deleteAllCache() // the chapter comes from the site, after the reader is laid out
            val reader = Robolectric.buildActivity(BookReadActivity::class.java,
                Intent(RuntimeEnvironment.getApplication(), BookReadActivity::class.java).putExtra("book", book)).setup().get()
            val content = reader.findViewById<TextView>(R.id.tv_content)
            val page = reader.findViewById<TextView>(R.id.tv_page)
            // Waits for the first page's counter.
            idleUntil { page.text.isNotEmpty() }
            val shown = StringBuilder()
            // Pages until the chapter name changes, that is, through all of chapter 1.
            while (reader.findViewById<TextView>(R.id.tv_chapter_name).text == "第一章 山门") {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) // a layout pass
                // The text's laid-out height must not exceed the view's inner height; otherwise
                // the bottom lines of the page would be cut off.
                assertTrue("${page.text} on $screen", content.layout.height <= content.height - content.paddingTop - content.paddingBottom)
                shown.append(content.text.toString().replace("\n", ""))
                reader.findViewById<View>(R.id.tv_next_page).performClick()
                idleUntil { page.text.isNotEmpty() }
            }
            // The last sentence of chapter 1 must have been shown on some page.
            assertTrue(shown.toString().endsWith("沈默不知道，这一步迈过去，便再也回不了头。"))
        }
    }
}
