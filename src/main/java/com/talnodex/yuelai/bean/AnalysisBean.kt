/*
 * Holds a name and a url, each starting as an empty string.
 */
package com.talnodex.yuelai.bean

/**
 * init/jiexi 与视频解析的返回:解析名称与地址。
 */
class AnalysisBean {
    var name: String = ""
    var url: String = ""
}
