/*
 * A Robolectric test of LoginActivity's register and login round trips against TestBackend. It
 * registers a fresh account, then clears the user in QUtils so the next login starts logged out.
 * It then logs in with a wrong password and with the right one. During the successful login,
 * System.out is captured to check that the password is not printed. At the end, the user kept by
 * CatchUtils and the one in QUtils must agree.
 */
package com.talnodex.yuelai.mine

import android.app.Activity
import android.widget.EditText
import com.talnodex.yuelai.R
import com.talnodex.yuelai.bean.User
import com.talnodex.yuelai.net.TestBackend
import com.talnodex.yuelai.ui.activity.LoginActivity
import com.talnodex.yuelai.utils.CatchUtils
import com.talnodex.yuelai.utils.QUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    private fun fill(activity: LoginActivity, account: String, password: String) {
        activity.findViewById<EditText>(R.id.et_account).setText(account)
        activity.findViewById<EditText>(R.id.et_password).setText(password)
    }

    @Test
    fun registerThenAWrongPasswordShowsTheServersMessageAndStaysAndLogInKeepsTheUserAndReturnsOk() {
        TestBackend.point()
        // The nanoTime suffix gives each run a new account, so registering never meets a name
        // already taken.
        val account = "reader" + System.nanoTime()
        val register = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        fill(register, account, "pw")
        tap(register.findViewById(R.id.tv_register))
        // Registering ends by finishing with RESULT_OK, which is what the caller sees.
        TestBackend.idleUntil { register.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(register).resultCode)

        QUtils.setUser(User()) // logged out again
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        fill(login, account, "wrong")
        tap(login.findViewById(R.id.tv_login))
        // The test waits for the server's message as a toast. The activity stays open and no login
        // is recorded.
        TestBackend.idleUntil { ShadowToast.getTextOfLatestToast() == "密码错误" }
        assertFalse(login.isFinishing)
        assertFalse(QUtils.getUser().isLogin)

        fill(login, account, "pw")
        // stdout is put back in finally, so a wait that times out does not leave System.out
        // redirected for later tests.
        val stdout = System.out
        val printed = java.io.ByteArrayOutputStream()
        System.setOut(java.io.PrintStream(printed, true))
        try {
            tap(login.findViewById(R.id.tv_login))
            TestBackend.idleUntil { login.isFinishing }
        } finally {
            System.setOut(stdout)
        }
        // Only the literal password:pw form is searched for in the captured output.
        assertFalse(printed.toString().contains("password:pw")) // the password is not printed
        assertEquals(Activity.RESULT_OK, shadowOf(login).resultCode)
        // kept for StartActivity's refresh at the next start
        val kept = CatchUtils.getUser()
        // The persisted user must be logged in and have a non-empty token.
        assertTrue(kept.isLogin && kept.token.isNotEmpty())
        // QUtils' in-memory user holds the same account and token.
        assertEquals(listOf(account, kept.token), listOf(QUtils.getUser().username, QUtils.getUser().token))
        assertEquals(account, kept.username)
    }
}
