package com.talnodex.yuelai

import com.talnodex.yuelai.net.TestBackend
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import kotlin.system.exitProcess

/**
 * The README's start command: runs the app under Robolectric (its Android host) against the backend stand-in,
 * from the launcher activity through the start flow to the main screen, and prints what that screen shows.
 */
object StartApp {
    @JvmStatic
    fun main(args: Array<String>) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false")
        val result = JUnitCore.runClasses(Run::class.java)
        result.failures.forEach { println(it.trace) }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }

    @RunWith(RobolectricTestRunner::class)
    class Run {
        @Test
        fun start() {
            TestBackend.point() // starts the backend stand-in and points the API host setting at it
            println("backend stand-in: ${TestBackend.base}")
            val main = StartFlow.toMain()
            val until = System.currentTimeMillis() + 3000
            while (System.currentTimeMillis() < until) { shadowOf(android.os.Looper.getMainLooper()).idle(); Thread.sleep(50) }
            println("main screen shows:")
            StartFlow.shownTexts(main.window.decorView).forEach { println("  $it") }
        }
    }
}
