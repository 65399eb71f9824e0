package com.talnodex.yuelai.decipherimag

import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.HttpException
import com.bumptech.glide.load.data.DataFetcher
import com.talnodex.yuelai.utils.FileUtil
import okhttp3.Call
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.bouncycastle.util.encoders.Base64
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream

/**
 * Fetches an EncryptedSrcDataBean's url with OkHttp, through the current site's cdn prefix when it
 * has one, sending the site's headers, and decrypts the body when the image's host is in the
 * site's decryption map (as HeaderImageView does).
 * The site settings are global: the screen showing a site's images sets them first.
 */
class DeEncryptedImageFetcher(private val model: EncryptedSrcDataBean) : DataFetcher<InputStream> {
    @Volatile
    private var call: Call? = null
    private var stream: InputStream? = null

    override fun loadData(priority: Priority, callback: DataFetcher.DataCallback<in InputStream>) {
        try {
            val builder = Request.Builder().url(cdn + model.url!!).get()
            headers.entries.forEach {
                builder.addHeader(it.key, it.value)
            }
            val newCall = client.newCall(builder.build())
            call = newCall
            newCall.execute().use { response ->
                if (!response.isSuccessful) {
                    callback.onLoadFailed(HttpException(response.message, response.code))
                    return
                }
                val bytes = decrypt(model.url!!.toHttpUrl().host, response.body!!.bytes())
                stream = ByteArrayInputStream(bytes)
                callback.onDataReady(stream)
            }
        } catch (e: Exception) {
            callback.onLoadFailed(e)
        }
    }

    /**
     * A host containing a key of the decryption map gets its body decoded by that key's value:
     * three "~"-separated parts mean a plain Base64 body, otherwise "key~iv" for FileUtil.getFile.
     */
    private fun decrypt(host: String, bytes: ByteArray): ByteArray {
        for ((hostKey, value) in decryption) {
            if (host.contains(hostKey)) {
                val key = value.split("~".toRegex()).toTypedArray()
                return if (key.size == 3) {
                    Base64.decode(bytes)
                } else {
                    FileUtil.getFile(bytes, key[0], key[1])
                }
            }
        }
        return bytes
    }

    override fun cleanup() {
        try {
            stream?.close()
        } catch (e: IOException) {
        }
    }

    override fun cancel() {
        call?.cancel()
    }

    override fun getDataClass(): Class<InputStream> {
        return InputStream::class.java
    }

    override fun getDataSource(): DataSource {
        return DataSource.REMOTE
    }

    companion object {
        private val client: OkHttpClient by lazy { OkHttpClient() }

        @Volatile
        private var decryption: Map<String, String> = emptyMap()

        @Volatile
        private var headers: Map<String, String> = emptyMap()

        /** cdn_acceleration of the current site: a prefix the image urls are fetched through ("" for none). */
        @Volatile
        private var cdn: String = ""

        /** Host fragment -> "key~iv" (or a three-part value for plain Base64) of the current site. */
        @JvmStatic
        fun setDecryption(decryption: Map<String, String>) {
            this.decryption = decryption
        }

        /** Request headers of the current site. */
        @JvmStatic
        fun headSetting(headers: Map<String, String>) {
            this.headers = headers
        }

        @JvmStatic
        fun cdnSetting(cdn: String) {
            this.cdn = cdn
        }
    }
}
