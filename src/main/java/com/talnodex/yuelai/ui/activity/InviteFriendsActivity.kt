/*
 * Shows a share text and link and hands them to the system share sheet. The startup config's
 * values are shown first. A user/share response with non-empty text then replaces them through the
 * same showShare. Both sources write shareText and shareUrl, which the share button reads. A
 * failed request leaves the config values in place.
 */
package com.talnodex.yuelai.ui.activity

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.talnodex.yuelai.R
import com.talnodex.yuelai.bean.InviteFriendBean
import com.talnodex.yuelai.net.RClient
import com.talnodex.yuelai.net.ResponseCallBack
import com.talnodex.yuelai.ui.base.BaseActivity
import com.talnodex.yuelai.utils.QUtils
import com.talnodex.yuelai.utils.ShareUtil

/**
 * 邀请好友（书架页打开，无 extras）。显示 user/share 给出的分享文案和链接，取不到时用启动配置里的
 * 分享文案；“分享给好友”把它们交给系统分享。
 */
class InviteFriendsActivity : BaseActivity() {
    /**
     * Both stay empty until showShare runs; while both are empty the share button does nothing.
     */
    private var shareText = ""
    private var shareUrl = ""

    override fun getStateView(): View? = findViewById(R.id.top_view_state)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_invite_friends)
        findViewById<TextView>(R.id.top_title).text = "邀请好友"
        findViewById<TextView>(R.id.top_back).setOnClickListener(MyClick())
        findViewById<TextView>(R.id.tv_share).setOnClickListener(MyClick())
        val initBean = QUtils.getInitBean()
        if (initBean != null) {
            showShare(initBean.shareText ?: "", initBean.shareUrl ?: "")
        }
        val map: MutableMap<String, Any?> = HashMap()
        RClient.getImpl(mActivity, false).getUserShare(map, object : ResponseCallBack<InviteFriendBean> {
            override fun success(resultBean: InviteFriendBean?) {
                // An empty shareText from the server keeps what the config gave, even when the
                // server's url is set.
                if (resultBean != null && resultBean.shareText != "") {
                    showShare(resultBean.shareText, resultBean.shareUrl)
                }
            }

            override fun fail(msg: String?) {}
        })
    }

    private fun showShare(text: String, url: String) {
        shareText = text
        shareUrl = url
        // When both are empty the text view keeps its layout text. With text "a" and url "" it
        // shows "a" followed by an empty line.
        if (text != "" || url != "") {
            findViewById<TextView>(R.id.tv_share_text).text = "$text\n$url"
        }
    }

    override fun click(v: View?, arg: Int) {
        when (v!!.id) {
            R.id.top_back -> finish()
            R.id.tv_share -> if (shareText != "" || shareUrl != "") {
                ShareUtil.shareText(mActivity, shareText, shareUrl)
            }
        }
    }
}
