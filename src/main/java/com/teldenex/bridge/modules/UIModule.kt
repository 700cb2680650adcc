/*
 * Acknowledges every ui method with code 0 and an empty result, ignoring the method name and
 * payload.
 */
package com.teldenex.bridge.modules

import com.teldenex.bridge.BridgeContext
import com.teldenex.bridge.BridgeModule
import org.json.JSONObject

/**
 * ui 模块:仅兜底,任何方法都直接回执成功。
 */
class UIModule : BridgeModule {
    override val name = "ui"
    override fun invoke(method: String, payload: Any?, ctx: BridgeContext) {
        ctx.respond(0, JSONObject(), null)
    }
}
