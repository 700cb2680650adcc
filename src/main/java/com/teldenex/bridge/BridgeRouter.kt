/*
 * Parses a bridge request and picks the module named in its module field. That module answers
 * through a callback that turns code, data and message into a __resolve script run on the main
 * thread. The table is filled once in init. Bluetooth and notification modules are added only when
 * the constructor gets a WebView, and otherwise calls to them get code 1002. Exceptions thrown by
 * a module propagate out of dispatch.
 */
package com.teldenex.bridge

import android.webkit.WebView
import com.teldenex.bridge.modules.BluetoothModule
import com.teldenex.bridge.modules.DeviceModule
import com.teldenex.bridge.modules.MediaModule
import com.teldenex.bridge.modules.MonitorModule
import com.teldenex.bridge.modules.NavigationModule
import com.teldenex.bridge.modules.NetworkModule
import com.teldenex.bridge.modules.NotifyModule
import com.teldenex.bridge.modules.ScanModule
import com.teldenex.bridge.modules.StorageModule
import com.teldenex.bridge.modules.SysModule
import com.teldenex.bridge.modules.UIModule
import com.teldenex.bridge.modules.UpdateModule
import java.io.IOException
import org.json.JSONException
import org.json.JSONObject

/**
 * JS Bridge 路由器：根据 JSON 消息路由到对应模块。
 *
 * 请求格式：{ callId, module, method, payload }
 * 响应格式：通过 webView.evaluateJavascript 调 window.AppBridge.__resolve(callId, code, data, message)
 */
class BridgeRouter(webView: WebView? = null) {

    private val modules = mutableMapOf<String, BridgeModule>()

    init {
        register(SysModule())
        register(DeviceModule())
        register(UIModule())
        register(NavigationModule())
        register(StorageModule())
        register(NetworkModule())
        register(MediaModule())
        register(MonitorModule())
        register(UpdateModule())
        register(ScanModule())
        if (webView != null) register(BluetoothModule(webView))
        if (webView != null) register(NotifyModule(webView))
    }

    /**
     * Keyed by the module's name, so a later module with the same name replaces the earlier one.
     */
    private fun register(m: BridgeModule) { modules[m.name] = m }

    @Throws(IOException::class, JSONException::class)
    fun dispatch(request: JSONObject, webView: WebView) {
        // Missing fields become empty strings, so a request without module gets 1002 with the
        // message "module not found: ".
        val callId = request.optString("callId", "")
        val module = request.optString("module", "")
        val method = request.optString("method", "")
        val payload = request.opt("payload")

        val mod = modules[module]
        if (mod == null) {
            respond(webView, callId, 1002, JSONObject(), "module not found: $module")
            return
        }
        // The reply closure uses the WebView passed to dispatch, not the one given to the
        // constructor.
        mod.invoke(method, payload, BridgeContext(callId, webView) { code, data, message ->
            respond(webView, callId, code, data, message)
        })
    }

    private fun respond(webView: WebView, callId: String, code: Int, data: Any, message: String?) {
        // Strings are quoted as JSON, so hi becomes "hi". Numbers, booleans and other values go
        // through toString unchanged. A null message becomes an empty string literal.
        val dataJson = when (data) {
            is JSONObject -> data.toString()
            is String -> JSONObject.quote(data)
            else -> data.toString()
        }
        val js = AppBridgeJsInterface.resolveJs(callId, code, dataJson, message ?: "")
        AppBridgeJsInterface.postOnMain(webView, js)
    }
}
