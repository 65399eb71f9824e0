/*
 * Two share strings, text and url, initialised empty rather than null.
 */
package com.talnodex.yuelai.bean

/**
 * user/share 的返回:邀请好友的分享文案和链接。
 */
class InviteFriendBean {
    var shareText: String = ""
    var shareUrl: String = ""
}
