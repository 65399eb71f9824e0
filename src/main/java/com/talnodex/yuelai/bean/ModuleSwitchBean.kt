/*
 * Holds four integer module flags and a request URL; defaultBean builds a new instance on every
 * access, with book and comic set to 1 and the other fields left at their defaults.
 */
package com.talnodex.yuelai.bean

class ModuleSwitchBean {
    var book = 0
    var comic = 0
    var vod = 0
    var music = 0
    var request_url = ""

    override fun toString(): String {
        return "ModuleSwitchBean(book=$book, comic=$comic, vod=$vod, music=$music)"
    }

    val defaultBean: ModuleSwitchBean
        get() {
            val b = ModuleSwitchBean()
            b.book = 1
            b.comic = 1
            return b
        }
}
