/*
 * Waits for a chapter page to finish loading in a WebView, then runs the site rule's
 * js_get_content script on it. The result is parsed as a JSON array of image urls, and empty
 * entries are dropped. The list goes to showImages through myHandler, together with the target
 * position and chapter index.
 */
package com.talnodex.yuelai.comic.ui

import android.webkit.ValueCallback
import android.webkit.WebView
import android.webkit.WebViewClient
import com.google.gson.Gson
import com.talnodex.yuelai.utils.ToastUtils

class ReadContentJsWebViewClient(
    private val activity: ComicReadActivity,
    private val toIndex: Int,
    private val topY: Int,
    private val index: Int,
) : WebViewClient() {
    override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)
        val mWebRule = activity.mWebRule!!
        val js_get_content = mWebRule.js_get_content
        // The rule's script is run with a "javascript:" prefix, and its result comes back as a
        // JSON-encoded string.
        view.evaluateJavascript("javascript:$js_get_content",
            object : ValueCallback<String> {
                override fun onReceiveValue(value: String?) {
                    // WebView reports a null or undefined script result as the text "null"; that
                    // case does nothing, with no toast and no images.
                    if (!(value == "null")) {
                        try {
                            // A result that is not a JSON array of strings throws, and the catch
                            // shows an error toast on the UI thread.
                            val urls: MutableList<String> = Gson().fromJson<MutableList<String>>(value,ImageListType().type)
                            val imgList: MutableList<String> = ArrayList()
                            for (u in urls) {
                                // Keeps only non-empty urls, e.g. ["a","","b"] becomes [a, b].
                                if (u.length > 0 || u != "") {
                                    imgList.add(u)
                                }
                            }
                            // Display goes through myHandler rather than running inside the
                            // callback.
                            activity.myHandler.post {
                                activity.showImages(imgList, toIndex, topY, index)
                            }
                        } catch (e: Exception) {
                            activity.runOnUiThread {
                                ToastUtils.showMessage(activity.mActivity, "获取图片异常...")
                            }
                        }
                    }
                }
            }
        )
    }
}
