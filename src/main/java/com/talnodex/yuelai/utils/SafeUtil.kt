/*
 * Turns renew.php's rdatas into an UpdateBean by decrypting it with ThreeDESUtil and parsing it
 * with Gson; any decrypt or parse exception is logged and becomes null.
 */
package com.talnodex.yuelai.utils

import com.google.gson.Gson
import com.talnodex.yuelai.bean.UpdateBean
import com.talnodex.yuelai.net.ThreeDESUtil

object SafeUtil {
    /**
     * renew.php 的 rdatas：3DES 密文(Base64)，解密后为 UpdateBean 的 JSON。空或无法解析时返回 null。
     */
    fun parseRenew(rdatas: String?): UpdateBean? {
        if (rdatas == null || rdatas.isBlank()) {
            return null
        }
        return try {
            Gson().fromJson(ThreeDESUtil.decryptDESCBC(rdatas), UpdateBean::class.java)
        } catch (e: Exception) {
            Logger.e("SafeUtil", "renew 解析异常: $e")
            null
        }
    }
}
