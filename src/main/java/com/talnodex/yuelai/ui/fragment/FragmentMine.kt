/*
 * Shows the current QUtils user in the header and links to the history, download and invite
 * screens. showUser is the one render path. It runs when the view is built, on message 1007 and
 * after the login screen returns, so the header follows login changes without the page being
 * recreated.
 */
package com.talnodex.yuelai.ui.fragment

import android.content.Intent
import android.os.Message
import android.view.View
import android.widget.TextView
import com.talnodex.yuelai.R
import com.talnodex.yuelai.ui.activity.InviteFriendsActivity
import com.talnodex.yuelai.ui.activity.LoginActivity
import com.talnodex.yuelai.ui.activity.ReadHistoryActivity
import com.talnodex.yuelai.ui.base.BaseFragment
import com.talnodex.yuelai.utils.QUtils

/**
 * 描述：我的 Fragment（主页第三页）。显示登录与会员状态，未登录时点头部去登录；入口：阅读历史、下载管理、邀请好友。
 * 处理器 "mine"：切到本页时 MainActivity 发 1007，重新显示用户状态。
 */
class FragmentMine : BaseFragment() {
    private var root: View? = null

    override fun getLayout(): Int = R.layout.fragment_mine

    override fun addHandler(): String? = "mine"

    override fun initView(rootView: View) {
        super.initView(rootView)
        root = rootView
        rootView.findViewById<View>(R.id.user_layout).setOnClickListener(MyClick())
        rootView.findViewById<View>(R.id.tv_history).setOnClickListener(MyClick())
        rootView.findViewById<View>(R.id.tv_download).setOnClickListener(MyClick())
        rootView.findViewById<View>(R.id.tv_invite).setOnClickListener(MyClick())
    }

    override fun initData() {
        showUser()
    }

    override fun dealMessage(msg: Message) {
        if (msg.what == 1007) {
            showUser()
        }
    }

    private fun showUser() {
        // A message can arrive before the view exists; then nothing is drawn until initData runs.
        val rootView = root ?: return
        val user = QUtils.getUser()
        rootView.findViewById<TextView>(R.id.tv_user_name).text =
            if (user.isLogin) user.username else "未登录，点击登录"
        // Only vip value 1 counts as a member; any other value reads as an ordinary user.
        rootView.findViewById<TextView>(R.id.tv_user_vip).text = if (user.vip == 1) "VIP会员" else "普通用户"
    }

    override fun click(v: View?, arg: Int) {
        if (!QUtils.isFastClick()) {
            return
        }
        when (v!!.id) {
            // A tap on the header does nothing for a logged-in user.
            R.id.user_layout -> if (!QUtils.getUser().isLogin) {
                // Started from the fragment, so request 2001 comes back to this page's
                // onActivityResult.
                startActivityForResult(Intent(mActivity, LoginActivity::class.java), 2001)
            }
            R.id.tv_history -> startActivity(Intent(mActivity, ReadHistoryActivity::class.java))
            R.id.tv_download -> startActivity(Intent(mActivity, FragmentDownload::class.java))
            R.id.tv_invite -> startActivity(Intent(mActivity, InviteFriendsActivity::class.java))
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Refreshes for any result code, so a cancelled login simply redraws the same state.
        if (requestCode == 2001) {
            showUser()
        }
    }
}
