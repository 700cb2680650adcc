/*
 * Accepts every method name and answers success right away with an empty data object, ignoring the
 * payload.
 */
package com.teldenex.bridge.modules

import com.teldenex.bridge.BridgeContext
import com.teldenex.bridge.BridgeModule
import org.json.JSONObject

/**
 * monitor 模块:任意方法都立即回 ok。
 */
class MonitorModule : BridgeModule {
    override val name = "monitor"
    override fun invoke(method: String, payload: Any?, ctx: BridgeContext) {
        // 统一 ok(data:{})
        ctx.respond(0, JSONObject(), null)
    }
}
