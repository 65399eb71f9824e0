/*
 * Decrypts a Base64 string with Triple DES in CBC mode, using the shared KEY and IV, and returns
 * UTF-8 text. KEY and IV are public mutable fields, so a change applies to the next call.
 */
package com.talnodex.yuelai.net

import android.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * 接口响应 data 字段的 3DES 解密("DESede/CBC/PKCS5Padding"，密文为 Base64)。
 * KEY(24 字符)与 IV(8 字符)为占位值，与后端约定的同一设置。
 */
object ThreeDESUtil {
    @JvmField
    var KEY = "YOUR_3DES_KEY_0123456789"

    @JvmField
    var IV = "YOUR_IV_"

    fun decryptDESCBC(content: String): String {
        val cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding")
        // The IV's UTF-8 bytes must be exactly 8, the DES block size, or init throws.
        cipher.init(
            Cipher.DECRYPT_MODE,
            SecretKeySpec(KEY.toByteArray(Charsets.UTF_8), "DESede"),
            IvParameterSpec(IV.toByteArray(Charsets.UTF_8))
        )
        // Bad Base64, a wrong key or broken padding throws here, and nothing is caught.
        val bytes = cipher.doFinal(Base64.decode(content, Base64.DEFAULT))
        return String(bytes, Charsets.UTF_8)
    }
}
