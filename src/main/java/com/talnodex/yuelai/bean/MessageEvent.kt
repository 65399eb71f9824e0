package com.talnodex.yuelai.bean

/**
 * EventBus 消息。
 */
class MessageEvent(var what: Int, var msg: String)
