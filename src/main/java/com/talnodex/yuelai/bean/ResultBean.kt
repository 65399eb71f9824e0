/*
 * Wraps a response: a status code, a message, advert text, a typed data payload and two extra
 * ints, which start at 0 and 1.
 */
package com.talnodex.yuelai.bean

import java.io.Serializable

data class ResultBean<T>
constructor(
        var code: Int,
        var msg: String = "", var advert: String = "") : Serializable {
    var arg1: Int = 0
    var data: T? = null
    var arg2 = 1

    override fun toString(): String {
        return "ResultBean(code=$code, msg='$msg',data=$data,advert='$advert')"
    }

    /**
     * Equality and hashCode use only code, msg and advert, so results that differ only in data,
     * arg1 or arg2 compare equal and hash alike.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ResultBean<*>) return false
        val that = other as ResultBean<*>?
        return code == that!!.code && msg == that.msg && advert == that.advert
    }

    override fun hashCode(): Int {
        var result = code
        result = 31 * result + msg.hashCode()
        result = 31 * result + advert.hashCode()
        return result
    }
}
