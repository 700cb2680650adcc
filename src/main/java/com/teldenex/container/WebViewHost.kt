/*
 * Builds the app's main WebView with JavaScript and DOM storage on, a bridge object routed through
 * BridgeRouter, and file inputs handed to FileChooserHelper. Requests to the fixed https origin
 * are answered from ResourceStore instead of the network. loadEntry opens that origin's
 * index.html, which the same interception then serves. destroy removes the bridge object before
 * destroying the WebView.
 */
package com.teldenex.container

import android.net.Uri
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import com.teldenex.bridge.AppBridgeJsInterface
import com.teldenex.bridge.BridgeRouter
import com.teldenex.resource.ResourceStore
import java.io.ByteArrayInputStream
import java.net.URLConnection

/**
 * WebView 容器：开启 JS 与 DOM storage，注册 JS Bridge，
 * 固定 https 源 [ORIGIN] 的资源由 ResourceStore 提供（已装 pak 优先，否则 assets/h5-fallback）。
 */
class WebViewHost(activity: AppCompatActivity, fileChooser: FileChooserHelper) {

    private val webView = WebView(activity)
    val view: View get() = webView

    init {
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        val router = BridgeRouter(webView)
        webView.addJavascriptInterface(AppBridgeJsInterface(router) { webView }, JS_INTERFACE)
        webView.webChromeClient = object : WebChromeClient() {
            // The helper's return value tells the WebView whether the helper will deliver the
            // callback.
            override fun onShowFileChooser(
                view: WebView?,
                callback: ValueCallback<Array<Uri>>?,
                params: FileChooserParams?
            ): Boolean = fileChooser.onShowFileChooser(callback, params)
        }
        webView.webViewClient = object : WebViewClient() {
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
                val url = request.url
                // Only the app's own origin is served locally; anything else goes to the network.
                if (url.scheme != "https" || url.host != HOST) return null
                // Example: both / and the bare origin map to index.html, while /js/app.js becomes
                // js/app.js.
                val path = url.path.orEmpty().trimStart('/').ifEmpty { "index.html" }
                return try {
                    val bytes = ResourceStore.read(activity, path)
                    // index.html maps to text/html, and an unknown extension falls back to
                    // application/octet-stream.
                    val mime = URLConnection.guessContentTypeFromName(path) ?: "application/octet-stream"
                    WebResourceResponse(mime, "UTF-8", ByteArrayInputStream(bytes))
                } catch (e: Exception) {
                    // Any read failure, including a missing file, becomes an empty 404 rather than
                    // a network fetch.
                    WebResourceResponse("text/plain", "UTF-8", 404, "Not Found", emptyMap(), ByteArrayInputStream(ByteArray(0)))
                }
            }
        }
    }

    fun loadEntry() = webView.loadUrl("$ORIGIN/index.html")

    fun destroy() {
        webView.removeJavascriptInterface(JS_INTERFACE)
        webView.destroy()
    }

    companion object {
        const val HOST = "app.teldenex.local"
        const val ORIGIN = "https://$HOST"
        /** 页面里 window.AppBridgeNative.postMessage(json) */
        const val JS_INTERFACE = "AppBridgeNative"
    }
}
