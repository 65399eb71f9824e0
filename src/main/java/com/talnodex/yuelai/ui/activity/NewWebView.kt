/*
 * Shows a web page in a WebView with JavaScript and DOM storage on, taking the title and url from
 * the "data" bundle. Back, from the top bar or the system key, steps back through the WebView's
 * history before it closes the page.
 */
package com.talnodex.yuelai.ui.activity

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import com.talnodex.yuelai.R
import com.talnodex.yuelai.ui.base.BaseActivity

/**
 * 网页页面。extra "data" 是 Bundle{url, title, type}（如 ComicReadActivity 的开通VIP页，请求码 2002）。
 * 页面只负责展示，不自行返回 RESULT_OK：是否已开通由服务器上的用户信息决定。
 */
class NewWebView : BaseActivity() {
    private lateinit var webView: WebView

    override fun getStateView(): View? = findViewById(R.id.top_view_state)

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_web_view)
        // A missing bundle gives an empty title and no load, which leaves a blank page.
        val data = intent.getBundleExtra("data")
        findViewById<TextView>(R.id.top_title).text = data?.getString("title") ?: ""
        findViewById<TextView>(R.id.top_back).setOnClickListener(MyClick())
        webView = findViewById(R.id.web_view)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        // A plain WebViewClient keeps links that are clicked inside this WebView instead of
        // handing them to a browser.
        webView.webViewClient = WebViewClient()
        val url = data?.getString("url") ?: ""
        if (url != "") {
            webView.loadUrl(url)
        }
    }

    override fun click(v: View?, arg: Int) {
        if (v!!.id == R.id.top_back) {
            onBackPressed()
        }
    }

    override fun onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        webView.destroy()
        super.onDestroy()
    }
}
