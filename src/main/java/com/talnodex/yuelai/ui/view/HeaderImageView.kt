/*
 * Shows a remote image and starts loading it when the view is attached to a window. onLoad first
 * checks an in-memory bitmap cache keyed by url, then starts a Glide request through
 * DeEncryptedImageFetcher, which is configured from this view's decryption, header and cdn values.
 * If Glide fails, download fetches the bytes with OkHttp, and onResponse decodes them according to
 * the decryption map, caches the bitmap and hands it to Glide. The url is also stored as the view
 * tag so that late responses for an earlier url are dropped, and detaching cancels any pending
 * OkHttp call.
 */
package com.talnodex.yuelai.ui.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.Log

import androidx.appcompat.widget.AppCompatImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.request.transition.Transition
import com.talnodex.yuelai.decipherimag.DeEncryptedImageFetcher
import com.talnodex.yuelai.decipherimag.EncryptedSrcDataBean
import com.talnodex.yuelai.utils.FileUtil

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.bouncycastle.util.encoders.Base64

/**
 * The view is also the OkHttp callback, so responses arrive on an OkHttp worker thread and must
 * post back to the UI thread before they touch the view.
 */
class HeaderImageView @JvmOverloads constructor(context: Context, attributeSet: AttributeSet? = null) :
    AppCompatImageView(context, attributeSet), Callback {

    private var url: String? = null

    private var fixed: Boolean = false
    private var headers: Map<String, String>? = null
    var decryption: Map<String, String>? = null
    private var cdnurl: String? = null
    /**
     * Property views over headers and cdnurl, so callers can assign them directly or through
     * setHeader and setCdn.
     */
    var header: Map<String, String>?
        get() = headers
        set(value) { headers = value }
    var cdn: String?
        get() = cdnurl
        set(value) { cdnurl = value }

    /**
     * Drawable resource ids passed to every Glide request in this class; null leaves Glide's
     * defaults in place.
     */
    var error: Int? = null
    var placeholder: Int? = null

    private var request: Call? = null
    /**
     * The client is created on the first download, so views served from the cache or by Glide
     * never build one.
     */
    private val client: OkHttpClient by lazy { OkHttpClient() }
    /**
     * Options take effect only if they are set before attach, because onLoad runs from
     * onAttachedToWindow.
     */
    fun setUrl(url: String): HeaderImageView {
        this.url = url
        // The tag records which url the view currently wants; onLoad and onResponse compare
        // against it to skip results for a url that has since been replaced.
        tag = url
        return this
    }



    fun setFixed(fixed: Boolean): HeaderImageView {
        this.fixed = fixed
        return this
    }

    fun setHeader(headers: Map<String, String>?): HeaderImageView {
        this.headers = headers
        return this
    }

    fun setDecryption(decryption: Map<String, String>?): HeaderImageView {
        this.decryption = decryption
        return this
    }

    fun setCdn(cdnurl: String): HeaderImageView {
        this.cdnurl = cdnurl
        return this
    }

    fun setError(error: Int): HeaderImageView {
        this.error = error
        return this
    }

    fun setPlaceholder(placeholder: Int): HeaderImageView {
        this.placeholder = placeholder
        return this
    }

    fun download() {
        try {
            // url must already be set; a null url or a builder error lands in the catch below, and
            // the load ends without any callback.
            val requestBuilder: Request.Builder = Request.Builder().url(url !!).get()
            headers?.entries?.forEach {
                requestBuilder.addHeader(it.key, it.value)
            }
            // The call is kept so onDetachedFromWindow can cancel it.
            request = client.newCall(requestBuilder.build())
            request?.enqueue(this@HeaderImageView)
        } catch (e: Exception) {

        }
    }

    override fun onResponse(call: Call, response: Response) {
        System.out.println("2525252525525 失败成功后")
        if (response.isSuccessful) {
            Log.d(TAG, "Okhttp获取图片成功")
            // bytes() reads the whole body and closes it; the unsuccessful branch closes the
            // response itself instead.
            val bytes = response.body !!.bytes()
            // A detached view, or one whose tag now names another url, keeps its current image.
            if (!isAttachedToWindow) {
                return
            }
            if (url != tag || url != tag) {
                return
            }

            var bitmap: Bitmap? = null
            if (decryption != null) {
                // Every entry is visited, so if several keys occur in the host, the last matching
                // one decides the bitmap. For example, the value "a~b~c" splits into three parts
                // and the body is Base64-decoded, while "a~b" gives two parts, passed to
                // FileUtil.getFile as key[0] and key[1].
                decryption?.entries?.forEach {
                    if (response.request.url.host.contains(it.key)) {
                        // a value with three "~"-separated parts marks a plain Base64 body
                        val key = it.value.split("~".toRegex()).toTypedArray()
                        if (key.size == 3) {
                            val decode = Base64.decode(bytes)
                            bitmap = BitmapFactory.decodeByteArray(decode, 0, decode.size)
                        } else {
                            val file  = FileUtil.getFile(bytes, key[0], key[1])
                            bitmap = BitmapFactory.decodeByteArray(file, 0, file.size)
                        }
                        if (bitmap != null) {
                            Log.e("图片", "自定义成功")
                        } else {
                            Log.e("图片", "自定义失败")
                        }
                    } else if (bitmap == null) {
                        // a host that matches no entry is decoded as it came, unless an entry
                        // matched and decoded it already
                        bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                    }
                }
            } else {
                bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            }
            if (bitmap != null) {
                // Caching under url lets onLoad show this bitmap without a network call on a later
                // attach.
                lruCache.put(url !!, bitmap !!)
            }

            Log.d(TAG, "加入到内存：${lruCache.get(url !!) != null}")
            // post moves the Glide call from OkHttp's thread onto the UI thread.
            post {
                val requestBuilder = Glide.with(context).load(bitmap)
                if (error != null) {
                    requestBuilder.error(error !!)
                }
                if (placeholder != null) {
                    requestBuilder.placeholder(placeholder !!)
                }
                requestBuilder.into(this)
            }

        } else {
            response.close()
        }
    }

    /**
     * After a network failure, Glide fetches the url plainly, without the headers or the
     * decryption map.
     */
    override fun onFailure(call: Call, e: IOException) {
        System.out.println("2525252525525 失败")
        Log.d(TAG, "Okhttp获取图片失败：\n$e")
        if (!isAttachedToWindow) {
            return
        }
        post {
            val requestBuilder = Glide.with(context)
                    .load(url)
            if (error != null) {
                requestBuilder .error(error !!)
            }
            if (placeholder != null) {
                requestBuilder .placeholder(placeholder !!)
            }
            requestBuilder .into(this)
        }
    }



    fun onLoad() {
        val url = url ?: return

        // A cached bitmap is used only while the tag still equals url.
        var bitmap = lruCache.get(url)
        if (bitmap != null && tag == url) {
            Glide.with(this)
            .load(bitmap)
            .into(this)
            Log.d(TAG, "从内存缓存中加载图片")
            return
        }

        post {
            // These are calls on DeEncryptedImageFetcher itself rather than on an instance, and
            // each value must be non-null or the !! throws inside the posted block.
            DeEncryptedImageFetcher.setDecryption(decryption !!)
            DeEncryptedImageFetcher.headSetting(headers !!)
            DeEncryptedImageFetcher.cdnSetting(cdnurl !!)
            val requestBuilder = Glide.with(context)
                    .asDrawable()
                    .load(EncryptedSrcDataBean(this@HeaderImageView.url))
            if (error != null) {
                requestBuilder .error(error !!)
            }
            if (placeholder != null) {
                requestBuilder .placeholder(placeholder !!)
            }
            requestBuilder.into(object : SimpleTarget<Drawable>() {
                override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                    // The decoded drawable is loaded a second time at its original size in
                    // RGB_565, which takes two bytes per pixel instead of four.
                    val options: RequestOptions = RequestOptions().override(
                            Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL
                    ).format(DecodeFormat.PREFER_RGB_565)
                    Glide.with(context)
                            .load(resource)
                            .apply(options)
                            .into(this@HeaderImageView)
                }

                override fun onLoadFailed(errorDrawable: Drawable?) {
                    super.onLoadFailed(errorDrawable)
                    Log.d(TAG, "Glide 加载失败: ${this@HeaderImageView.url}，开始用Okhttp获取图片资源")

                        // OkHttp is the fallback, and its response applies the decryption map in
                        // onResponse.
                        download()
                }
            })
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        onLoad()
    }

    override fun onDetachedFromWindow() {
        // Cancelling an enqueued OkHttp call makes it report onFailure instead of onResponse.
        if (request != null && !request !!.isCanceled()) {
            request !!.cancel()
        }
        super.onDetachedFromWindow()
    }

    companion object {
        private const val TAG = "CustomImageView"

    }
}
