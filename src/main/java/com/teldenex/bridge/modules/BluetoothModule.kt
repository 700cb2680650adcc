package com.teldenex.bridge.modules

import android.webkit.WebView
import com.teldenex.bridge.BridgeContext
import com.teldenex.bridge.BridgeModule
import org.json.JSONObject

class BluetoothModule(private val webView: WebView) : BridgeModule {
    override val name = "bluetooth"
    override fun invoke(method: String, payload: Any?, ctx: BridgeContext) {
        ctx.respond(1002, JSONObject(), "unknown method $method")
    }
}
