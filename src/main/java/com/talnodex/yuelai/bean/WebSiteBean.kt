/*
 * Stores one web source's configuration as read through Gson: ids, a name and URL, maps for
 * headers and decryption, a list of Classify name/URL pairs, and many string rules for finding
 * chapters, content and comic pages. @SerializedName maps the JSON keys url and name onto web_url
 * and web_name, while unannotated fields bind under their own names. The class only stores these
 * values and lists them in toString.
 */
package com.talnodex.yuelai.bean

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class WebSiteBean : Serializable {
    /**
     * id is a Long that is separate from the Int webId filled from JSON, and nothing here links
     * the two.
     */
    var id: Long = 0
    @SerializedName("webId")
    var webId = 0
    @SerializedName("url")
    var web_url = ""
    var web_add_url = ""
    @SerializedName("name")
    var web_name = ""
    var web_state = 0
    /**
     * Starts as an empty list, so a new bean or JSON without this key gives an empty list and not
     * null.
     */
    var type_arr: List<Classify> = ArrayList()
    @SerializedName("header")
    var header: Map<String, String>? = null
    @SerializedName("decryption")
    var decryption: Map<String, String>? = null
    @SerializedName("chaperoned")
    var chaperoned: Map<String, String>? = null
    @SerializedName("female_url")
    var female_url = ""
    @SerializedName("hide")
    var hide = ""
    @SerializedName("href")
    var href = ""
    @SerializedName("title_rule")
    var title_rule = ""
    var web_score = 0
    var web_source = ""
    var newest_chapter = ""//最新章节
    var chapter_url = ""
    var chapter_list_rule = ""
    var chapter_list_rule_standby = ""
    var chapter_list_rule_exclude = ""
    var list_rules_one = ""
    var chapter_get_types = ""
    var chapter_get_typesimg = ""
    var chapter_get_order = ""
    var backup_chapter_order = ""
    var chapter_list_javascript = ""
    var js_get_content = ""
    var chapter_rule = ""
    var content_rule = ""
    var content_period_rule = ""
    var content_next_rule = ""
    var comic_content_next_rule = ""
    var comic_name_next_rule = ""
    var comic_replacedurl_rule = ""
    var comic_replaceurl_rule = ""
    var cdn_acceleration = ""

    /**
     * Builds a key=value listing, where each '\''.toString() adds the single quote that closes a
     * string value. content_next_rule is not part of the output, and the maps and type_arr print
     * through their own toString.
     */
    override fun toString(): String {
        return ("WebSiteBean(id=" + id + ", webId=" + webId + ", web_url='" + web_url + '\''.toString() + ", web_add_url='"
                + web_add_url + '\''.toString() + ", web_name='" + web_name + '\''.toString() + ", web_state="
                + web_state + ", type_arr=" + type_arr + ", header=" + header + ",decryption=" + decryption
                + ", chaperoned=" + chaperoned + ",female_url='" + female_url + '\''.toString()
                + ", hide='" + hide + '\''.toString() + ", href='" + href + '\''.toString()
                + ", title_rule='" + title_rule + '\''.toString() + ", web_score="
                + web_score + ", web_source='" + web_source + '\''.toString() + ", newest_chapter='" + newest_chapter
                + '\''.toString() + ", chapter_url='" + chapter_url + '\''.toString() + ", chapter_list_rule='"
                + chapter_list_rule + '\''.toString() + ",chapter_list_rule_standby='"
                + chapter_list_rule_standby + '\''.toString() + ",chapter_list_rule_exclude='"
                + chapter_list_rule_exclude + '\''.toString() + ",list_rules_one='"
                + list_rules_one + '\''.toString() + ",chapter_get_types='" + chapter_get_types
                + '\''.toString() + ", chapter_get_typesimg='" + chapter_get_typesimg + '\''.toString()
                + ",chapter_get_order='" + chapter_get_order + '\''.toString() + ",backup_chapter_order='"
                + backup_chapter_order + '\''.toString() + ",chapter_list_javascript='"
                + chapter_list_javascript + '\''.toString() + ",js_get_content='"
                + js_get_content + '\''.toString() + ",chapter_rule='" + chapter_rule + '\''.toString() + ", content_rule='"
                + content_rule + '\''.toString() + ", content_period_rule='" + content_period_rule
                + '\''.toString() + ",comic_content_next_rule='" + comic_content_next_rule
                + '\''.toString() + ",comic_name_next_rule='" + comic_name_next_rule
                + '\''.toString() + ",comic_replacedurl_rule='" + comic_replacedurl_rule + '\''.toString()
                + ",comic_replaceurl_rule='" + comic_replaceurl_rule + '\''.toString()
                + ",cdn_acceleration='" + cdn_acceleration + '\''.toString() + ')'.toString())
    }

    /**
     * A name and URL pair kept in type_arr. Both default to empty strings, and it is Serializable,
     * so the outer bean can be serialized with its list.
     */
    class Classify : Serializable {
        var name = ""
        var url = ""
    }
}
