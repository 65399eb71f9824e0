/*
 * Reads an account and password and sends them to the login or the register call, both using one
 * shared callback. On success it stores the returned user as logged in and closes with RESULT_OK.
 * Which call is made comes from the click argument: the register button's listener is built with
 * 1, the login button's without an argument. Empty input is stopped before any request is made.
 */
package com.talnodex.yuelai.ui.activity

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.talnodex.yuelai.R
import com.talnodex.yuelai.bean.User
import com.talnodex.yuelai.net.RClient
import com.talnodex.yuelai.net.ResponseCallBack
import com.talnodex.yuelai.ui.base.BaseActivity
import com.talnodex.yuelai.utils.QUtils
import com.talnodex.yuelai.utils.ToastUtils

/**
 * 登录/注册。账号和密码发往 user/login（注册发往 user/reg），成功后用户存入 QUtils（同时写入 CatchUtils，
 * 下次启动据 token 刷新）并以 RESULT_OK 返回（ComicReadActivity、FragmentMine 以请求码 2001 打开）。
 * 失败时提示服务器返回的信息并留在本页。返回键不带结果关闭。
 */
class LoginActivity : BaseActivity() {

    override fun getStateView(): View? = findViewById(R.id.top_view_state)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        findViewById<TextView>(R.id.top_title).text = "登录"
        findViewById<TextView>(R.id.top_back).setOnClickListener(MyClick())
        findViewById<TextView>(R.id.tv_login).setOnClickListener(MyClick())
        // The 1 given here reaches click as arg, and login takes it as the register case.
        findViewById<TextView>(R.id.tv_register).setOnClickListener(MyClick(1))
    }

    override fun click(v: View?, arg: Int) {
        when (v!!.id) {
            R.id.top_back -> finish()
            R.id.tv_login, R.id.tv_register -> login(arg == 1)
        }
    }

    private fun login(register: Boolean) {
        // Only the account is trimmed; the password is sent exactly as typed, spaces included.
        val account = findViewById<EditText>(R.id.et_account).text.toString().trim()
        val password = findViewById<EditText>(R.id.et_password).text.toString()
        if (account == "" || password == "") {
            ToastUtils.showMessage(mActivity, "请输入账号和密码")
            return
        }
        val map: MutableMap<String, Any?> = HashMap()
        map["username"] = account
        map["password"] = password
        val callBack = object : ResponseCallBack<User> {
            override fun success(resultBean: User?) {
                // A success with no body counts as a failure and keeps the page open.
                if (resultBean == null) {
                    ToastUtils.showMessage(mActivity, "登录失败")
                    return
                }
                // The flag is set before the user is stored, so QUtils receives a user already
                // marked as logged in.
                resultBean.setLogin(true)
                QUtils.setUser(resultBean)
                ToastUtils.showMessage(mActivity, if (register) "注册成功" else "登录成功")
                // The result carries no intent, so RESULT_OK alone tells the caller that a user
                // has been stored.
                setResult(Activity.RESULT_OK)
                finish()
            }

            override fun fail(msg: String?) {
                ToastUtils.showMessage(mActivity, msg ?: "登录失败")
            }
        }
        if (register) {
            RClient.getImpl(mActivity).userRegister(map, callBack)
        } else {
            RClient.getImpl(mActivity).login(map, callBack)
        }
    }
}
