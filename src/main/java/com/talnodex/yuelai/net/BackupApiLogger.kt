/*
 * Sends OkHttp log lines to logcat under "okhttp", but only lines shaped like a JSON object or
 * array. Headers and all other lines are dropped.
 */
package com.talnodex.yuelai.net

import android.util.Log
import com.talnodex.yuelai.utils.JsonUtil
import okhttp3.logging.HttpLoggingInterceptor

internal object BackupApiLogger :HttpLoggingInterceptor.Logger{
    override fun log(message: String) {
        try {
            if (message.startsWith("{") && message.endsWith("}")
                || message.startsWith("[") && message.endsWith("]")
            ) {
                if (message.length < 1000) {
                    Log.i("okhttp", JsonUtil.formatJson(JsonUtil.decodeUnicode(message)))
                } else {
                    Log.i("okhttp", JsonUtil.decodeUnicode(message))
                }
            }
        } catch (e: Exception) {
            // If decoding or formatting throws, the raw message is still logged, under a separate
            // tag.
            Log.i("okhttp---", message)
        }
    }
}
