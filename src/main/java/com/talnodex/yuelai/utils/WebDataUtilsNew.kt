/*
 * Loads pages in an off-screen WebView with JavaScript and a bridge object, and separately scrapes
 * image addresses from a page fetched with a site rule's headers. getHttpDomByWebView moves itself
 * onto the main thread before it builds the WebView, because Android requires WebView to be
 * created and used there. Page results reach the caller only through the WebViewClient it passes
 * in. JavaObj is the bridge a page calls to turn HTML into a JSON map of its links. DownloadImages
 * fetches on a new thread and posts its single callback, webData or backComic, back to the main
 * looper.
 */
package com.talnodex.yuelai.utils

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import com.google.gson.Gson
import com.talnodex.yuelai.bean.WebsiteRuleBean
import org.jsoup.Jsoup
import java.net.URL

/**
 * 用 WebView 加载需要执行 JavaScript 的页面，以及按选择器抓取章节图片地址。
 */
class WebDataUtilsNew {
    companion object {
        /**
         * 在主线程创建 WebView(不在主线程调用时投递到主线程)，开启 JavaScript，注入 java_obj，
         * 设置 client 后加载 url；页面内容由 client 的 onPageFinished 读取。
         */
        @SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
        fun getHttpDomByWebView(context: Context?, url: String, client: WebViewClient) {
            // With no context the call returns quietly, and the client is never called.
            if (context == null) {
                return
            }
            if (Looper.myLooper() != Looper.getMainLooper()) {
                // Re-posts the same call, so on its second run the looper check passes and the
                // WebView is built on the UI thread.
                Handler(Looper.getMainLooper()).post { getHttpDomByWebView(context, url, client) }
                return
            }
            val webView = WebView(context)
            webView.settings.javaScriptEnabled = true
            // Each WebView gets its own JavaObj, which holds no state, so sharing or reusing one
            // would change nothing.
            webView.addJavascriptInterface(JavaObj(), "java_obj")
            // The client is set before loadUrl, so its callbacks, including onPageFinished, see
            // this load from the start.
            webView.webViewClient = client
            webView.loadUrl(url)
        }
    }

    //页面 JS 通过 window.java_obj 调用
    class JavaObj {
        /**
         * 解析传入的 HTML，把其中每个链接按顺序转为 {"下标": {"title": 文字, "link": 地址}} 的 JSON 返回。
         */
        @JavascriptInterface
        fun showSource(html: String): String {
            // LinkedHashMap keeps insertion order, so Gson writes the keys "0", "1", "2" in
            // document order; a page with no links gives "{}".
            val result = LinkedHashMap<String, Map<String, String>>()
            // Every a element counts, including ones without href; Jsoup's attr then returns "",
            // and title is inner HTML, so nested tags stay in it.
            val links = Jsoup.parse(html).select("a")
            for (i in links.indices) {
                val a = links[i]
                result[i.toString()] = mapOf("title" to a.html(), "link" to a.attr("href"))
            }
            return Gson().toJson(result)
        }
    }

    class DownloadImages {
        /**
         * Bound to the main looper when it is built, so callbacks land on the UI thread whichever
         * thread creates this object.
         */
        private val mainHandler = Handler(Looper.getMainLooper())

        /**
         * 在工作线程按站源规则的 header 取 url 页面，收集匹配 selector 的元素的 attr 属性(相对地址转为绝对地址)，
         * 然后在主线程回调 webData；取页面异常时回调 backComic。
         */
        fun getUrlImg(url: String, rule: WebsiteRuleBean, selector: String, attr: String, cb: InterfaceWebData) {
            Thread {
                try {
                    // A null header map becomes an empty one; any exception from fetching or
                    // selecting goes to the catch below, which calls backComic.
                    val doc = WebDataUtils.setHttpHeader(url, rule.header ?: mapOf())
                    val imgSrcList: MutableList<String> = ArrayList()
                    for (element in doc.select(selector)) {
                        val src = element.attr(attr).trim()
                        // Attributes that are empty after trimming are skipped, so they add no
                        // entry.
                        if (src == "") continue
                        imgSrcList.add(
                            try {
                                URL(URL(url), src).toString()
                            } catch (e: Exception) {
                                src
                            }
                        )
                    }
                    // If the selector matches nothing, webData still gets an empty list; backComic
                    // is only for a failed fetch.
                    mainHandler.post { cb.webData(imgSrcList) }
                } catch (e: Exception) {
                    Logger.e("WebDataUtilsNew", "获取图片列表异常: $e")
                    mainHandler.post { cb.backComic() }
                }
            }.start()
        }

        /**
         * Exactly one of the two methods is called per getUrlImg call, always on the main thread.
         */
        interface InterfaceWebData {
            fun webData(imgSrcList: MutableList<String>?)
            fun backComic()
        }
    }
}
