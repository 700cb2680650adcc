/*
 * Contract for a named bridge module; the router picks it by name and passes the method, payload
 * and reply context.
 */
package com.teldenex.bridge

import java.io.IOException
import org.json.JSONException

interface BridgeModule {
    val name: String

    /**
     * 调用模块。实现必须通过 ctx.respond(...) 返回结果。
     * 可以同步返回，也可以挂在线程回调里异步返回。
     */
    @Throws(IOException::class, JSONException::class)
    fun invoke(method: String, payload: Any?, ctx: BridgeContext)
}
