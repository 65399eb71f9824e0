/*
 * Integer id plus content, reply and time strings, defaulting to 0 and empty.
 */
package com.talnodex.yuelai.bean

/**
 * feedback/add、index、show 的返回:一条意见反馈及回复。
 */
class FeedbackBean {
    var id: Int = 0
    var content: String = ""
    var reply: String = ""
    var add_time: String = ""
}
