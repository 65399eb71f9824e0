/*
 * One name and url pair, each starting as an empty string.
 */
package com.talnodex.yuelai.bean

/**
 * 影视的一集。
 */
class EpisodeBean {
    var name: String = ""
    var url: String = ""
}
