/*
 * Decodes a byte array as GBK text; bytes that are not valid GBK become replacement characters.
 */
package com.talnodex.yuelai.ui.activity

import java.nio.charset.Charset

/**
 * GBK 编码网页内容转字符串。
 */
class DemoThread {
    companion object {
        @JvmStatic
        fun GbkToUtf8(bytes: ByteArray): String {
            return String(bytes, Charset.forName("GBK"))
        }
    }
}
