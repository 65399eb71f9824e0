/*
 * Builds and caches Retrofit service proxies over three OkHttp clients, and supplies the
 * interceptors that shape their traffic. getService chooses between two lazily built Retrofit
 * instances by reading API_HOST_BEIYONG_SWITCH, and keeps a separate proxy cache for each.
 * getService2 uses a third instance whose base URL comes from QUtils at first use. On the first
 * two clients, responses come back through the interceptors in reverse order, so the outer logger
 * sees the rewritten body. getImpl and close manage one shared loading dialog.
 */
package com.talnodex.yuelai.net

import android.content.Context
import android.util.Log
import com.talnodex.yuelai.ui.view.CustomDialog
import com.talnodex.yuelai.utils.JsonUtil
import com.talnodex.yuelai.utils.Logger
import com.talnodex.yuelai.utils.QUtils
import java.net.Proxy
import java.nio.charset.Charset
import java.util.HashMap
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONObject
import retrofit2.Retrofit
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * All state lives in the companion object, so every caller shares the same clients, proxy caches
 * and dialog.
 */
class RClient {
    companion object{
        private var retrofit: Retrofit? = null
        /**
         * Built together with retrofit and used in its place whenever API_HOST_BEIYONG_SWITCH is
         * true.
         */
        private var retrofit_beiyong: Retrofit? = null
        /**
         * Built once, so its base URL is fixed then; later changes to QUtils.mModuleSwitch do not
         * reach it.
         */
        private var retrofit2_2: Retrofit? = null
        private const val TAG = "okhttp"
        private const val LOG_MAX_LENGTH = 2000
        /**
         * Proxy caches keyed by the interface's fully qualified class name. apiMap is filled only
         * on the switch-off branch, apiMap_beiyong only on the switch-on branch and apiMap2 only
         * by getService2.
         */
        private val apiMap: MutableMap<String, Any?> = HashMap()
        private val apiMap_beiyong: MutableMap<String, Any?> = HashMap()
        private val apiMap2: MutableMap<String, Any?> = HashMap()
        /**
         * Only the latest loading dialog is kept; getImpl dismisses the previous one before
         * replacing it.
         */
        private var customDialog: CustomDialog? = null
        /**
         * Read on each getService call, so changing it affects only proxies fetched afterwards;
         * proxies already handed out keep their base URL.
         */
        var API_HOST_BEIYONG_SWITCH = false
        private fun getRetrofit(): Retrofit? {
            // Both instances are built together when either is missing, so after a successful run
            // both are non-null.
            if (retrofit == null||retrofit_beiyong==null) {
                // Logs only messages that look like a JSON object or array; header lines and other
                // text are dropped.
                val loggingInterceptOne = HttpLoggingInterceptor { message ->
                    try {
                        if (message.startsWith("{") && message.endsWith("}") || message.startsWith("[")&&message.endsWith("]")) {
                            // Bodies under 1000 characters are pretty-printed after Unicode
                            // escapes are decoded; longer ones are only decoded.
                            if (message.length < 1000) {
                                Log.i(TAG, JsonUtil.formatJson(JsonUtil.decodeUnicode(message)))
                            } else {
                                Log.i(TAG, JsonUtil.decodeUnicode(message))
                            }
                        }
                    } catch (e: Exception) {
                        // If decoding or formatting throws, the raw message goes to a separate tag
                        // so it still appears.
                        Log.i("$TAG---", message)
                    }
                }
                // BODY level makes the logger emit full request and response bodies, which is what
                // feeds the JSON check above.
                loggingInterceptOne.level = HttpLoggingInterceptor.Level.BODY
                // Connect timeout is 60 000 ms, read and write 300 000 ms; Proxy.NO_PROXY bypasses
                // any system proxy.
                val builder =
                    OkHttpClient.Builder().connectTimeout(60 * 1000, TimeUnit.MILLISECONDS)
                        .readTimeout(300 * 1000, TimeUnit.MILLISECONDS)
                        .writeTimeout(300 * 1000, TimeUnit.MILLISECONDS).proxy(Proxy.NO_PROXY)
                // Application interceptors run in the order added: host rewrite first, so later
                // steps see the final URL, then logging, then decryption. Network interceptors
                // come last on the way out and first on the way back, so the network logger shows
                // the raw body and the outer logger the rewritten one.
                val client = builder.addInterceptor(HostSettingInterceptor()).addInterceptor(loggingInterceptOne)
                    .addInterceptor(ResponseDecryptInterceptor())
                    .addNetworkInterceptor(RequestEncryptInterceptor())
                    .addNetworkInterceptor(loggingInterceptOne)
                    .build()
                retrofit = Retrofit.Builder().baseUrl("https://www.primary-api.example/appv1/")
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
                    .client(client)
                    .build()

                // Same client setup as above, except that logging goes through BackupApiLogger.
                val loggingInterceptOneBeiyong = HttpLoggingInterceptor(BackupApiLogger)
                loggingInterceptOneBeiyong.level = HttpLoggingInterceptor.Level.BODY
                val builder_beiyong =
                    OkHttpClient.Builder().connectTimeout(60 * 1000, TimeUnit.MILLISECONDS)
                        .readTimeout(300 * 1000, TimeUnit.MILLISECONDS)
                        .writeTimeout(300 * 1000, TimeUnit.MILLISECONDS).proxy(Proxy.NO_PROXY)
                val client_beiyong = builder_beiyong.addInterceptor(HostSettingInterceptor()).addInterceptor(loggingInterceptOneBeiyong)
                    .addInterceptor(ResponseDecryptInterceptor())
                    .addNetworkInterceptor(RequestEncryptInterceptor())
                    .addNetworkInterceptor(loggingInterceptOneBeiyong)
                    .build()
                retrofit_beiyong = Retrofit.Builder().baseUrl("https://www.backup-api.example/appv1/")
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
                    .client(client_beiyong)
                    .build()
            }
            // The flag is checked after building, so the returned instance follows its current
            // value on every call.
            if(API_HOST_BEIYONG_SWITCH){
                return retrofit_beiyong
            }
            return retrofit
        }
        private fun getRetrofit2(): Retrofit? {
            if (retrofit2_2 == null) {
                val loggingInterceptOne2 = HttpLoggingInterceptor { message ->
                    try {
                        if (message.startsWith("{") && message.endsWith("}") || message.startsWith("[")&&message.endsWith("]")) {
                            if (message.length < 1000) {
                                Log.i(TAG, JsonUtil.formatJson(JsonUtil.decodeUnicode(message)))
                            } else {
                                Log.i(TAG, JsonUtil.decodeUnicode(message))
                            }
                        }
                    } catch (e: Exception) {
                        Log.i("$TAG---", message)
                    }
                }
                loggingInterceptOne2.level = HttpLoggingInterceptor.Level.BODY
                // retryOnConnectionFailure(false) stops OkHttp from retrying a failed connection
                // by itself. This client also has no host rewrite and no response decryption.
                val builder2 = OkHttpClient.Builder()
                    .retryOnConnectionFailure(false)
                    .connectTimeout(60 * 1000, TimeUnit.MILLISECONDS)
                    .readTimeout(300 * 1000, TimeUnit.MILLISECONDS)
                    .writeTimeout(300 * 1000, TimeUnit.MILLISECONDS)
                    .proxy(Proxy.NO_PROXY)
                val client2 = builder2.addInterceptor(loggingInterceptOne2)
                    .addNetworkInterceptor(RequestEncryptInterceptor())
                    .addNetworkInterceptor(loggingInterceptOne2)
                    .build()
                // QUtils.mModuleSwitch must be set before the first getService2 call; if it is
                // null the !! throws, nothing is cached and a later call tries again. The slash is
                // appended because Retrofit requires base URLs to end in one.
                retrofit2_2 = Retrofit.Builder().baseUrl(QUtils.mModuleSwitch!!.request_url+"/")
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
                    .client(client2)
                    .build()
            }
            return retrofit2_2
        }
        /**
         * Synchronized on the companion, the same lock used by getService2 and getImpl, so two
         * threads cannot build clients or a proxy twice. Returns the cached proxy for clazz from
         * the map matching the switch, creating it on first request; the cast is unchecked.
         */
        @Synchronized
        fun <T> getService(clazz: Class<T>): T {
            if(API_HOST_BEIYONG_SWITCH){
                var objectApi = apiMap_beiyong[clazz.name]
                if (objectApi == null) {
                    objectApi = getRetrofit()!!.create(clazz)
                    apiMap_beiyong[clazz.name] = objectApi
                }
                Log.i("API", "$objectApi")
                return objectApi as T
            }
            var objectApi = apiMap[clazz.name]
            if (objectApi == null) {
                objectApi = getRetrofit()!!.create(clazz)
                apiMap[clazz.name] = objectApi
            }
            Log.i("API", "$objectApi")
            return objectApi as T
        }
        /**
         * Same caching as getService, but against the third Retrofit instance and apiMap2.
         */
        @Synchronized
        fun <T> getService2(clazz: Class<T>): T {
            var objectApi = apiMap2[clazz.name]
            if (objectApi == null) {
                objectApi = getRetrofit2()!!.create(clazz)
                apiMap2[clazz.name] = objectApi
            }
            Log.i("API", "$objectApi")
            return objectApi as T
        }

        /**
         * Unless isShowLoading is false, shows a new loading dialog on the given context. Returns
         * a fresh ServiceImpl on every call.
         */
        @Synchronized
        fun getImpl(context: Context,isShowLoading:Boolean=true): ServiceImpl {
            if(isShowLoading) {
                if (customDialog != null) {
                    customDialog!!.dismiss()
                }
                customDialog = CustomDialog(context)
                customDialog!!.show()
            }
            return ServiceImpl()
        }

        /**
         * Dismisses the most recent dialog if one was ever shown; the field is not cleared
         * afterwards.
         */
        fun close() {
            if (customDialog != null) {
                customDialog!!.dismiss()
            }
        }

        /**
         * The API host setting: the system property "yuelai.api.host" (e.g. http://127.0.0.1:8080) sends the
         * requests for https://www.NAME.example/... (primary, backup, state.php/renew.php) to SETTING/NAME/...;
         * unset, the given URLs stay.
         */
        class HostSettingInterceptor : Interceptor {
            override fun intercept(chain: Interceptor.Chain): Response {
                val host = System.getProperty("yuelai.api.host") ?: return chain.proceed(chain.request())
                val url = chain.request().url.toString().replace(Regex("^https://www\\.([a-z-]+)\\.example/"), "$host/$1/")
                return chain.proceed(chain.request().newBuilder().url(url).build())
            }
        }

        /**
         * Adds Connection: close to each request and logs the final URL. As a network interceptor
         * it runs once per network attempt.
         */
        class RequestEncryptInterceptor : Interceptor {
            override fun intercept(chain: Interceptor.Chain): Response {
                val original = chain.request()
                val request = original.newBuilder()
                    .addHeader("Connection", "close")
                    .build()
                Logger.i("okhttp_req", request.url.toString() + "")
                return chain.proceed(request)
            }
        }

        // 解密响应 JSON 中的 data 字段
        class ResponseDecryptInterceptor : Interceptor {
            override fun intercept(chain: Interceptor.Chain): Response {
                // Only successful responses with a body are touched; anything else is returned as
                // received.
                var response = chain.proceed(chain.request())
                if (response.isSuccessful) {
                    if (response.body != null) {
                        val source = response.body!!.source()
                        // Buffering the whole body lets the clones below read it without consuming
                        // the source, so the original response stays readable if it is returned
                        // unchanged.
                        source.request(Long.MAX_VALUE) // Buffer the entire body.
                        val buffer = source.buffer
                        var charset = Charset.forName("UTF-8")
                        val contentType = response.body!!.contentType()
                        if (contentType != null) {
                            // charset(default) falls back to the given default, so UTF-8 is used
                            // unless the content type names another charset.
                            charset = contentType.charset(charset)!!
                        }
                        var result: JSONObject? = null
                        try {
                            result = JSONObject(buffer.clone().readString(charset))
                        } catch (e: Exception) {
                        }
                        // content stays empty when the body is not JSON, has no data key, or its
                        // data is an empty string.
                        var content = ""
                        try {
                            result = JSONObject(buffer.clone().readString(charset))
                            content = result.getString("data")
                        } catch (e: Exception) {
                            Logger.i("okhttp", "data 中无数据")
                        }
                        // Example: for {"code":0,"data":"<cipher text>"}, data is replaced by the
                        // object parsed from the decrypted text. If decryption fails or the text
                        // is not a JSON object, the catch keeps the original response.
                        if (content != "") {
                            try {
                                val decrypted = ThreeDESUtil.decryptDESCBC(content)
                                result!!.put("data", JSONObject(decrypted.toString()))
                                val body = ResponseBody.create(contentType, result.toString())
                                response = response.newBuilder().body(body).build()
                            } catch (e: Exception) {
                                Logger.i("RClient", "解密异常")
                            }
                        } else {
                            // A JSON body without usable data gets data set to null, which
                            // org.json treats as removing the key: {"code":1,"data":""} becomes
                            // {"code":1}. A body that is not JSON leaves result null and passes
                            // through unchanged.
                            if (result != null) {
                                Logger.i("okhttp", "拦截内容：" + buffer.clone().readString(charset))
                                result.put("data", null)
                                val body = ResponseBody.create(contentType, result.toString())
                                response = response.newBuilder().body(body).build()
                            }
                        }
                    }
                }
                // Returns either the original, still-buffered response or a copy whose body is the
                // rewritten JSON with the same content type.
                return response
            }
        }
    }
}
