/*
 * Answers only the getInfo call, with a JSON object holding the device model, OS release, app
 * version, flavor and package name. Any other method gets code 1002 and an empty data object.
 */
package com.teldenex.bridge.modules

import android.os.Build
import com.teldenex.App
import com.teldenex.bridge.BridgeContext
import com.teldenex.bridge.BridgeModule
import org.json.JSONObject

class DeviceModule : BridgeModule {
    override val name = "device"
    override fun invoke(method: String, payload: Any?, ctx: BridgeContext) {
        if (method != "getInfo") {
            ctx.respond(1002, JSONObject(), "unknown method $method"); return
        }
        val data = JSONObject()
        // Manufacturer and model are joined by one space, so MANUFACTURER "A" and MODEL "B" give
        // "A B".
        data.put("model", "${Build.MANUFACTURER} ${Build.MODEL}")
        data.put("os", "android")
        data.put("osVersion", Build.VERSION.RELEASE)
        data.put("appVersion", "2026.6.96")
        data.put("flavor", "yuanshan")
        data.put("bundleId", App.instance.packageName)
        ctx.respond(0, data, null)
    }
}
