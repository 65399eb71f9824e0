/*
 * One download record; strings start empty and counters at 0.
 */
package com.talnodex.yuelai.bean

/**
 * cache_video 表的一行:视频离线下载。
 */
class VideoLoadBean {
    var vid: Long = 0
    var vodName: String = ""
    var vodPic: String = ""
    var webId: Int = 0
    var vodNetworkUrl: String = ""//网络地址
    var vodUrl: String = ""//本地路径
    var fileNumber: Int = 0//分段总数
    /**
     * Progress is loadNumber of fileNumber, e.g. 3 of 12 segments.
     */
    var loadNumber: Int = 0//已下载分段数
}
