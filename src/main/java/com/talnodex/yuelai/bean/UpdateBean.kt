/*
 * Carries update details read through Gson, where @SerializedName maps JSON keys such as isupdate
 * and downurl onto these properties.
 */
package com.talnodex.yuelai.bean

import com.google.gson.annotations.SerializedName

import java.io.Serializable

open class UpdateBean : Serializable {
    var force: Int = 0
    @SerializedName("isupdate")
    var isUpdate: Int = 0
    @SerializedName("ver")
    var ver = ""
    var vers = ""
    var date = ""
    var text = ""
    @SerializedName("downurl")
    var downurl = ""

    @SerializedName("websitedown")
    var websitedown = ""

    /**
     * True only when force is 2, so 0, 1 or any other value reads as not forced.
     */
    val isForce: Boolean
        get() = force == 2
}
