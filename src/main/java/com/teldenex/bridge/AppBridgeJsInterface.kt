/*
 * Takes JSON request strings from page script and hands them to BridgeRouter. It also builds the
 * scripts that carry results and events back. Both kinds of script go through postOnMain, because
 * evaluateJavascript has to run on the main thread.
 */
package com.teldenex.bridge

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import org.json.JSONObject

/**
 * 暴露给 WebView 的 JS 接口：把 JSON 请求交给 BridgeRouter 分发。
 */
class AppBridgeJsInterface(
    private val router: BridgeRouter,
    private val webViewProvider: () -> WebView
) {
    @JavascriptInterface
    fun postMessage(json: String) {
        // Malformed JSON and any exception from dispatch or a module's invoke are logged and
        // dropped, and that callId never receives a __resolve.
        try {
            val req = JSONObject(json)
            router.dispatch(req, webViewProvider())
        } catch (e: Exception) {
            Log.e("AppBridge", "invalid request: $json", e)
        }
    }

    companion object {
        /** 构造 resolve JS 字符串（供模块异步响应用） */
        fun resolveJs(callId: String, code: Int, dataJson: String, message: String): String {
            // callId and message are escaped into single-quoted literals, while dataJson goes in
            // raw and must already be a JS value. For example, callId a'b, code 0 and {} give
            // __resolve('a\'b', 0, {}, '').
            return "window.AppBridge && window.AppBridge.__resolve('${escapeJsString(callId)}', $code, $dataJson, '${escapeJsString(message)}');"
        }

        private fun escapeJsString(s: String): String {
            // Backslashes are doubled first so the backslashes added by later replacements are not
            // doubled again.
            return s.replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
                .replace("\u2028", "\\u2028")
                .replace("\u2029", "\\u2029")
        }

        /** 向页面派发事件 window.AppBridge.__emit(event, payload)，与 NotifyModule 的事件同形 */
        fun emit(webView: WebView, event: String, payload: JSONObject) =
            postOnMain(webView, "window.AppBridge && window.AppBridge.__emit('$event', $payload);")

        fun postOnMain(webView: WebView, js: String) {
            Handler(Looper.getMainLooper()).post {
                webView.evaluateJavascript(js, null)
            }
        }
    }
}
