/*
 * One record: ids, name, picture, chapter url, chapter name and index.
 */
package com.talnodex.yuelai.bean

/**
 * vod/cases、add、read、del 的返回:云端影视书架/记录的一条。
 */
class VideoBean {
    var id: Int = 0
    var web_id: Int = 0
    var vod_name: String = ""
    var vod_pic: String = ""
    var chapter_url: String = ""
    var chapter_name: String = ""
    /**
     * chapter_xid starts at 0 like the other ints.
     */
    var chapter_xid: Int = 0
}
