/*
 * Opens links and the system share sheet for web callers. invoke treats a missing or non-object
 * payload as an empty object, routes openUrl and share, and answers success to any other method.
 * Activities start from the current top activity when there is one, and otherwise from the
 * application with NEW_TASK. Launch failures are reported as code 2003.
 */
package com.teldenex.bridge.modules

import android.content.Intent
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import com.teldenex.App
import com.teldenex.bridge.BridgeContext
import com.teldenex.bridge.BridgeModule
import com.teldenex.container.LiveWebActivity
import java.util.Locale
import org.json.JSONObject

/**
 * navigation 模块。
 * openUrl 的打开方式由 target 字段决定:
 * - inapp:Custom Tabs(仅 http/https)
 * - webview:内置页面 LiveWebActivity(仅 http/https)
 * - 其他:系统处理(Intent.ACTION_VIEW)
 */
class NavigationModule : BridgeModule {
    override val name = "navigation"
    override fun invoke(method: String, payload: Any?, ctx: BridgeContext) {
        val p = (payload as? JSONObject) ?: JSONObject()
        when (method) {
            "openUrl" -> openUrl(p, ctx)
            "share" -> share(p, ctx)
            else -> ctx.respond(0, JSONObject(), null)
        }
    }

    /**
     * payload: { text?, url? } —— text 为空时分享 url。
     * 调系统分享面板(ACTION_SEND)。
     */
    private fun share(p: JSONObject, ctx: BridgeContext) {
        // Non-blank text wins; otherwise url is used. For example, {text:"  ", url:" x "} falls
        // through ifBlank to " x ", which trim turns into "x".
        val content = p.optString("text", "").ifBlank { p.optString("url", "") }.trim()
        if (content.isEmpty()) { ctx.respond(1003, JSONObject(), "text/url is required"); return }
        try {
            val app = App.instance
            val act = App.topActivity
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, content)
            }
            val chooser = Intent.createChooser(intent, "分享到")
            // Starting from an activity keeps the chooser in that task; an application context
            // needs NEW_TASK to start an activity at all.
            if (act != null) act.startActivity(chooser)
            else { chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); app.startActivity(chooser) }
            ctx.respond(0, JSONObject(), null)
        } catch (e: Exception) {
            ctx.respond(2003, JSONObject(), "share 失败: ${e.message}")
        }
    }

    private fun openUrl(p: JSONObject, ctx: BridgeContext) {
        val url = p.optString("url", "").trim()
        if (url.isEmpty()) { ctx.respond(1003, JSONObject(), "url is required"); return }
        // The default "auto", like any unknown target, matches neither branch below and falls
        // through to ACTION_VIEW.
        val target = p.optString("target", "auto")
        try {
            val uri = Uri.parse(url)
            val app = App.instance
            val httpOrHttps = (uri.scheme ?: "").lowercase(Locale.ROOT).let { it == "http" || it == "https" }
            val topAct = App.topActivity
            // A webview or inapp target with another scheme, such as "tel:123", still goes to the
            // ACTION_VIEW branch.
            if (target == "webview" && httpOrHttps) {
                val title = p.optString("title", "")
                val intent = Intent(topAct ?: app, LiveWebActivity::class.java).apply {
                    putExtra("url", url)
                    putExtra("title", title)
                    if (topAct == null) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                (topAct ?: app).startActivity(intent)
            } else if (target == "inapp" && httpOrHttps) {
                val tabs = CustomTabsIntent.Builder().build()
                // 以 Application 启动需 NEW_TASK
                tabs.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                tabs.launchUrl(app, uri)
            } else {
                // 其余情况:Intent.ACTION_VIEW 交给系统处理
                val intent = Intent(Intent.ACTION_VIEW, uri).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    // CATEGORY_BROWSABLE limits resolution to activities that accept browsable
                    // links.
                    addCategory(Intent.CATEGORY_BROWSABLE)
                }
                app.startActivity(intent)
            }
            // Success means only that starting the activity did not throw; nothing waits for the
            // page to open.
            ctx.respond(0, JSONObject(), null)
        } catch (e: Exception) {
            ctx.respond(2003, JSONObject(), "openUrl 失败: ${e.message}")
        }
    }
}
