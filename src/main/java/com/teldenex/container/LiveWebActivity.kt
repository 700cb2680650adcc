/*
 * Shows one page from the url extra in a full-screen WebView with JavaScript and DOM storage on,
 * and uses the title extra as the activity title when it is not blank. The WebView is built in
 * onCreate and destroyed in onDestroy before the activity itself.
 */
package com.teldenex.container

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity

/** navigation.openUrl(target = webview) 打开的内置页面：extra "url" 与 "title"。 */
class LiveWebActivity : AppCompatActivity() {

    private lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        intent.getStringExtra("title")?.takeIf { it.isNotBlank() }?.let { title = it }
        webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        // Links stay inside this page instead of leaving for the browser.
        webView.webViewClient = WebViewClient()
        setContentView(webView)
        webView.loadUrl(intent.getStringExtra("url").orEmpty())
    }

    override fun onDestroy() {
        webView.destroy()
        super.onDestroy()
    }
}
