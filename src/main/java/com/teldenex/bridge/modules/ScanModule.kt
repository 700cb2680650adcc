/*
 * Answers scan.scanQRCode by passing a callback to MainActivity.startQrScan and replying from it
 * once a code or a cancel arrives.
 */
package com.teldenex.bridge.modules

import com.teldenex.MainActivity
import com.teldenex.bridge.BridgeContext
import com.teldenex.bridge.BridgeModule
import org.json.JSONObject

/**
 * scan.* — 扫码:
 *  - scanQRCode: 成功 → `{"result": "<code>"}`;取消 → 2402;扫码不可用 → 2003。
 *
 * 通过 `MainActivity.startQrScan { code -> ... }` 拿到结果后再走 [ctx] 回执。
 */
class ScanModule : BridgeModule {
  override val name: String = "scan"

  override fun invoke(method: String, payload: Any?, ctx: BridgeContext) {
    when (method) {
      "scanQRCode" -> {
        // A null or empty code is treated as a cancel.
        val started = MainActivity.startQrScan { code: String? ->
          if (!code.isNullOrEmpty()) {
            ctx.respond(0, JSONObject().put("result", code), null)
          } else {
            ctx.respond(2402, JSONObject(), "已取消")
          }
        }
        // When scanning cannot start, 2003 is sent right away.
        if (!started) {
          ctx.respond(2003, JSONObject(), "扫码不可用")
        }
      }
      else -> ctx.respond(1002, JSONObject(), "scan.$method 未实现")
    }
  }
}
