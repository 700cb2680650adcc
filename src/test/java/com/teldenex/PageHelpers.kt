/*
 * Page-side helpers for the tests. One asks the WebView's client what it would answer for a path
 * under WebViewHost.ORIGIN; the other posts one bridge request through Start and returns what
 * drain collected.
 */
package com.teldenex

import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import com.teldenex.container.WebViewHost
import org.robolectric.Shadows.shadowOf

// The tests' side of the page, beside Start.

/** What the WebView's client answers for a path of the app's origin. */
fun serveOrigin(webView: WebView, path: String): WebResourceResponse? =
    shadowOf(webView).webViewClient.shouldInterceptRequest(webView, object : WebResourceRequest {
        override fun getUrl() = Uri.parse(WebViewHost.ORIGIN + path)
        // Apart from the URL, the request is fixed: a main-frame GET with no headers, no gesture
        // and no redirect.
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    })

/** One bridge call, then the scripts the app evaluated until it was quiet. */
fun callBridge(webView: WebView, module: String, method: String, payload: String = "{}"): String {
    // callId is always "c", so answers come back as __resolve('c', …). The payload is inlined
    // unquoted and must already be JSON text.
    Start.post(webView, """{"callId":"c","module":"$module","method":"$method","payload":$payload}""")
    return Start.drain(webView).joinToString("\n")
}
