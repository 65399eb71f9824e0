package com.talnodex.yuelai.utils

import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object FileUtil {
    /**
     * 解密图片内容：AES/CBC/PKCS5Padding，key 与 iv 取字符串的 UTF-8 字节(key 16/24/32 字节，iv 16 字节)。
     */
    fun getFile(bytes: ByteArray, key: String, iv: String): ByteArray {
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(
            Cipher.DECRYPT_MODE,
            SecretKeySpec(key.toByteArray(Charsets.UTF_8), "AES"),
            IvParameterSpec(iv.toByteArray(Charsets.UTF_8))
        )
        return cipher.doFinal(bytes)
    }
}
