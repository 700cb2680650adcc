/*
 * Rejects every method with code 2002 and a message naming network.<method>, so no network call is
 * ever served.
 */
package com.teldenex.bridge.modules

import com.teldenex.bridge.BridgeContext
import com.teldenex.bridge.BridgeModule
import org.json.JSONObject

class NetworkModule : BridgeModule {
    override val name = "network"
    override fun invoke(method: String, payload: Any?, ctx: BridgeContext) {
        ctx.respond(2002, JSONObject(), "network.$method 未实现")
    }
}
