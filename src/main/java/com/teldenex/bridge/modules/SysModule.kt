/*
 * Answers the bridge's reserved "__sys" methods: handshake reports fixed version and platform
 * values plus the SUPPORTED list, ready is acknowledged with an empty result, and exit
 * acknowledges before tearing the app down. Unknown methods get code 1002.
 */
package com.teldenex.bridge.modules

import android.app.Activity
import com.teldenex.bridge.BridgeContext
import com.teldenex.bridge.BridgeModule
import org.json.JSONArray
import org.json.JSONObject

/**
 * sys 模块:握手、就绪、退出。
 *
 * - handshake:返回基座版本、协议版本与 supportedMethods(运行时供前端能力探测)
 * - ready:页面引导完成信号
 * - exit:回执后结束任务栈并退出进程
 */
class SysModule : BridgeModule {

    override val name = "__sys"

    override fun invoke(method: String, payload: Any?, ctx: BridgeContext) {
        when (method) {
            "handshake" -> ctx.respond(0, JSONObject().apply {
                put("protocolVersion", "1.0.0")
                put("nativeVersion", "2026.6.96")
                put("platform", "android")
                put("arch", "arm64")
                put("supportedMethods", JSONArray(SUPPORTED))   // 全量,驱动前端能力探测
            }, null)
            "ready" -> ctx.respond(0, JSONObject(), null)
            "exit" -> {
                // exit 强杀会丢未 resolve 的 Promise,先回执再退出
                ctx.respond(0, JSONObject(), null)
                val activity = ctx.webView.context as? Activity
                // The teardown is posted to the WebView's message queue instead of running inline,
                // so it happens after the current call returns; if the context is not an Activity,
                // finishAffinity is skipped but the process is still killed.
                ctx.webView.post {
                    activity?.finishAffinity()
                    android.os.Process.killProcess(android.os.Process.myPid())
                }
            }
            else -> ctx.respond(1002, JSONObject(), "unknown method $method")
        }
    }

    companion object {
        /** 全量方法白名单。 */
        private val SUPPORTED = listOf(
            "__sys.handshake", "__sys.ready",
            "__sys.exit", "device.getInfo", "device.getNetworkType",
            "ui.setNavBar", "ui.showToast", "ui.showLoading", "ui.hideLoading", "ui.showAlert",
            "navigation.push", "navigation.pop", "navigation.openUrl", "navigation.share",
            "storage.get", "storage.set", "storage.remove",
            "network.request",
            "media.chooseImage", "media.preview", "media.saveImage", "media.setLivePip",
            "scan.scanQRCode",
            "monitor.report", "update.check", "update.getCurrent",
            // 蓝牙设备
            "bluetooth.isAvailable", "bluetooth.setUserProfile", "bluetooth.startScan", "bluetooth.stopScan",
            "bluetooth.connect", "bluetooth.disconnect",
            // 通知 + 权限询问 + 保活开关
            "notify.requestPermission", "notify.getPermission", "notify.show", "notify.clear",
            "notify.setBadge", "notify.isForeground", "notify.setKeepAlive"
        )
    }
}
