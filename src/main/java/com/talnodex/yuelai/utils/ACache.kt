package com.talnodex.yuelai.utils

import android.content.Context
import java.io.File

/**
 * 简单的键值磁盘缓存，每个 key 存为 cacheDir/ACache 下的一个文件。
 */
class ACache private constructor(private val cacheDir: File) {

    private fun fileOf(key: String): File {
        return File(cacheDir, key.hashCode().toString())
    }

    fun put(key: String, value: String) {
        try {
            if (!cacheDir.exists()) cacheDir.mkdirs()
            fileOf(key).writeText(value, Charsets.UTF_8)
        } catch (e: Exception) {
            Logger.e("ACache", "写入缓存异常: $e")
        }
    }

    //没有该 key 时返回 null
    fun getAsString(key: String): String? {
        val file = fileOf(key)
        if (!file.exists()) return null
        return try {
            file.readText(Charsets.UTF_8)
        } catch (e: Exception) {
            null
        }
    }

    companion object {
        fun get(context: Context): ACache {
            return ACache(File(context.cacheDir, "ACache"))
        }
    }
}
