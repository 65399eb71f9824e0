/*
 * Holds one website's scraping configuration as a mutable, serializable record: identity and
 * encoding, request setup, and the rules for search, list pages, chapter lists, content pages and
 * comic pages. Every property has a default, so an instance can be created empty and filled field
 * by field, and toString renders a readable summary for logging.
 */
package com.talnodex.yuelai.bean

import java.io.Serializable

/**
 * Implements java.io.Serializable but declares no serialVersionUID, so the JVM derives one from
 * the class shape. Adding, removing or retyping a property makes instances serialized before the
 * change fail to deserialize. Every property type must stay serializable as well.
 */
class WebsiteRuleBean : Serializable {
    var id: Int = 0//网站id
    var name: String = ""//网站名称
    var url: String = ""//网站网址
    var star: Int = 0 //1漫画 2音频
    var h5Url: String = ""//部分网站需要用H5 直接加载
    var charset: String = ""//网站编码
    /**
     * Unlike the string rules, these three maps default to null rather than empty, so callers must
     * null-check them before iterating. Serializing succeeds only if the assigned Map
     * implementation is itself serializable.
     */
    var header: Map<String, String>? = null   //需要设置header
    var decryption: Map<String, String>? = null   //需要解密的字段
    var chaperoned: Map<String, String>? = null   //需要拼接的字段
    var init: Int = 0 //初始化(webView或者okhttp)
    var search_uri: String = ""//搜索的链接
    var search_parameter: String = ""//搜索的参数
    var search_type: String = "" //搜索的方式POST或者GET
    var list_rules: String = ""//列表的规则
    var list_rules_one: String = ""//列表的规则,有些网站有两种列表规则
    var chapter_list_xid: Int = 0//有些网站需要自己拼接章节地址
    var update_time_rule: String = ""//列表的更新时间
    var intro_rule: String = ""//详情页的简介
    var pic_rule: String = ""//列表的图片
    var pic_type: String = ""//图片的来源 1是本地的取像素图 2是网络的取链接
    var author_rule: String = ""//列表的作者
    var title_rule: String = ""//列表的标题
    var title_url_rule: String = ""//列表的链接
    var title_type_rule: String = ""//列表的类型
    var new_chapter_url: String = ""//最新章节链接,可以不填
    var new_chapter_rule: String = ""//最新章节规则,可以不填
    var chapter_list_rule: String = ""//章节列表
    var chapter_list_rule_standby: String = ""//备用章节列表
    var chapter_list_rule_exclude: String = ""//章节列表排除规则
    var state_rule: String = ""//漫画是否完结的标签
    /**
     * Holds the mode as a String, not an Int, so it must be compared with "0", "1" or "2" rather
     * than numbers. pic_type is likewise a String.
     */
    var chapter_get_types: String = ""//章节获取方式 ,0是标准网页规则 1是用原网页javascript ---2是漫画规则(这个只能用来解析漫画内部的章节)
    var chapter_get_typesimg: String = ""//漫画站是否需要获取图片,漫画站才会用到
    var chapter_get_order: String = ""//章节获取顺序
    var backup_chapter_order: String = ""//章节获取顺序  这个是备用的
    var chapter_list_javascript: String = ""//章节javascript,javascript获取章节，无法获取规则章节的时候使用
    var js_get_content: String = ""//不用webView就可以获取到的js规则方式
    /**
     * Each instance gets its own new list, so adding replace rules to one bean never affects
     * another.
     */
    var content_replace_rule: MutableList<String> = mutableListOf()//内容替换规则

    var chapter_title_rule: String = ""//章节标题
    var chapter_url_rule: String = ""//章节链接


    var content_url_rule: String = ""//内容链接
    var content_rule: String = ""//内容
    var content_period_rule: String = ""//漫画的总页数的规则,主要针对单页漫画
    var content_next_rule: String = ""//内容的下一页(这个能用来解析文档，不能用来解析漫画内部的页数)
    var comic_content_next_rule: String = ""//内容的下一页 主要针对漫画 没找到总的页数
    var comic_name_next_rule: String = ""//内容的下一页 主要针对漫画 没找到总的页数
    var comic_replacedurl_rule: String = ""//漫画的替换连接
    var comic_replaceurl_rule: String = ""//漫画的替换连接
    var cdn_acceleration: String = ""//CDN加速 防盗链
    var chapter_for_quote: String = ""//目录地址前缀,拼在 chapter_list_url 前
    var chapter_for_name: String = ""//目录章节的选择器(javascript 时为标签名)
    var chapter_for_page_run: String = ""//目录下一页链接的选择器,空则目录只有一页
    var chapter_for_page: String = ""//目录下一页链接的文字,空则不比对
    var chapter_for_offset: Int = 0//目录末尾去掉的条数
    var chapter_for_rules: String = ""//javascript 目录页地址,可含 {url} 与 </split>

    /**
     * Builds the text from a fixed subset of the properties. h5Url, intro_rule, pic_type,
     * content_replace_rule, content_next_rule and the chapter_for_ fields are not included, so a
     * property must be added here explicitly to appear in the output.
     */
    override fun toString(): String {
        return "WebsiteRuleBean(id=$id, name='$name', url='$url', star=$star, charset='$charset'," +
                "header=$header,decryption=$decryption," +
                "chaperoned=$chaperoned, init=$init, search_uri='$search_uri', " +
                "search_parameter='$search_parameter', search_type='$search_type', " +
                "list_rules='$list_rules', pic_rule='$pic_rule', update_time_rule='$update_time_rule', author_rule='$author_rule', " +
                "title_rule='$title_rule', title_url_rule='$title_url_rule', title_type_rule='$title_type_rule', " +
                "new_chapter_url='$new_chapter_url', new_chapter_rule='$new_chapter_rule', " +
                "chapter_list_rule='$chapter_list_rule'," +
                "chapter_list_rule_standby='$chapter_list_rule_standby'," +
                "chapter_list_rule_exclude='$chapter_list_rule_exclude'," +
                "list_rules_one='$list_rules_one'," +
                "chapter_get_types='$chapter_get_types', chapter_get_typesimg='$chapter_get_typesimg', " +
                "chapter_get_order='$chapter_get_order',backup_chapter_order='$backup_chapter_order'," +
                "chapter_list_javascript='$chapter_list_javascript',js_get_content='$js_get_content'," +
                "chapter_title_rule='$chapter_title_rule', chapter_url_rule='$chapter_url_rule', " +
                "content_url_rule='$content_url_rule', " +
                "content_rule='$content_rule', content_period_rule='$content_period_rule'," +
                "comic_content_next_rule='$comic_content_next_rule'," +
                "comic_name_next_rule='$comic_name_next_rule'," +
                "comic_replacedurl_rule='$comic_replacedurl_rule'," +
                "comic_replaceurl_rule='$comic_replaceurl_rule'," +
                "cdn_acceleration='$cdn_acceleration')"
    }
}
