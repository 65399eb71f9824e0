package com.talnodex.yuelai.net

import android.os.Looper
import backend.BackendServer
import com.talnodex.yuelai.bean.User
import com.talnodex.yuelai.utils.QUtils
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The backend stand-in, started once per JVM, and calls through the app's ServiceImpl as the app makes them. */
object TestBackend {
    val base: String by lazy { BackendServer.start() }

    /** Points the app's API host setting at the stand-in, on the primary host, logged out. */
    fun point() {
        System.setProperty("yuelai.api.host", base)
        RClient.API_HOST_BEIYONG_SWITCH = false
        QUtils.user = User()
    }

    class Answer<T> {
        var done = false
        var data: T? = null
        var msg: String? = null
    }

    /** Makes one call with RClient.getImpl(context, false) and idles the main looper until its callback ran. */
    fun <T> call(request: (ServiceImpl, ResponseCallBack<T>) -> Unit): Answer<T> {
        val answer = Answer<T>()
        request(RClient.getImpl(RuntimeEnvironment.getApplication(), false), object : ResponseCallBack<T> {
            override fun success(resultBean: T?) {
                answer.data = resultBean
                answer.done = true
            }

            override fun fail(msg: String?) {
                answer.msg = msg
                answer.done = true
            }
        })
        idleUntil { answer.done }
        return answer
    }

    fun <T> ok(answer: Answer<T>): T {
        assertNull("failed: ${answer.msg}", answer.msg)
        assertNotNull(answer.data)
        return answer.data!!
    }

    fun idleUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertTrue("no answer in time", condition())
    }

    /** Registers a new account, logs in as LoginActivity does, and makes it the app's user. */
    fun newUser(): User {
        val name = "reader" + System.nanoTime()
        ok(call<User> { s, cb -> s.userRegister(mapOf("username" to name, "password" to "pw"), cb) })
        val user = ok(call<User> { s, cb -> s.login(mapOf("username" to name, "password" to "pw"), cb) })
        user.setLogin(true)
        QUtils.setUser(user)
        return user
    }
}
