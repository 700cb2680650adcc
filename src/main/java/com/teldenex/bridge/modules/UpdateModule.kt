/*
 * Serves update queries: check starts both the native APK check and the resource package check,
 * and getCurrent reports fixed version strings plus the installed package version from
 * ResourceStore.
 */
package com.teldenex.bridge.modules

import android.app.Activity
import com.teldenex.bridge.BridgeContext
import com.teldenex.bridge.BridgeModule
import com.teldenex.resource.ResourceStore
import com.teldenex.update.ApkUpdater
import com.teldenex.update.UpdateChecker
import org.json.JSONObject

/** update 模块:检查更新与查询当前版本。 */
class UpdateModule : BridgeModule {
    override val name = "update"
    override fun invoke(method: String, payload: Any?, ctx: BridgeContext) {
        when (method) {
            "check" -> {
                // force is false when absent or when the payload is not an object.
                val force = (payload as? JSONObject ?: JSONObject()).optBoolean("force")
                // 原生壳(APK)更新检查
                (ctx.webView.context as? Activity)?.let { ApkUpdater.check(it, ctx.webView) }
                // 资源包更新检查
                UpdateChecker.checkAndDispatch(ctx.webView, force)
                ctx.respond(0, JSONObject().put("hasUpdate", false), null)
            }
            "getCurrent" -> ctx.respond(0, JSONObject().apply {
                put("appVersion", "2026.6.96")
                put("pakVersion", ResourceStore.installedPakVersion())
                put("nativeVersion", "2026.6.96")
                put("pendingApply", false)
            }, null)
            else -> ctx.respond(1002, JSONObject(), "unknown method $method")
        }
    }
}
