/*
 * Handles two media calls: saving an image into the shared Pictures collection and setting the
 * picture-in-picture eligibility flag held by PipController. saveImage checks the url on the
 * caller's thread. It then gets the bytes and writes them through MediaStore on a new background
 * thread, so its response comes later from that thread. Unknown methods get code 2002.
 */
package com.teldenex.bridge.modules

import com.teldenex.bridge.BridgeContext
import com.teldenex.bridge.BridgeModule
import com.teldenex.container.PipController
import org.json.JSONObject

/** media 模块:saveImage(下载图片写入相册) / setLivePip。 */
class MediaModule : BridgeModule {
    override val name = "media"

    override fun invoke(method: String, payload: Any?, ctx: BridgeContext) {
        when (method) {
            "saveImage" -> saveImage(payload, ctx)
            // 小窗资格:由 web 通过 eligible 标记是否允许画中画
            "setLivePip" -> {
                // A missing payload, a payload that is not an object, or a missing eligible key
                // all set the flag to false.
                PipController.eligible = (payload as? JSONObject)?.optBoolean("eligible", false) ?: false
                ctx.respond(0, JSONObject(), null)
            }
            else -> ctx.respond(2002, JSONObject(), "media.$method 未实现")
        }
    }

    /**
     * 保存图片到相册(payload { url, ... })。
     * 走 MediaStore。
     */
    private fun saveImage(payload: Any?, ctx: BridgeContext) {
        // A payload that is not an object, or one with no url, yields the empty string. It is
        // rejected with code 2001 before any thread starts.
        val url = (payload as? JSONObject)?.optString("url") ?: ""
        if (url.isEmpty()) {
            ctx.respond(2001, JSONObject(), "缺少 url"); return
        }
        val context = ctx.webView.context.applicationContext
        Thread {
            try {
                val bytes = if (url.startsWith("data:")) {
                    // data:image/...;base64,<b64> —— 解 base64 直接保存,不走 HTTP
                    val comma = url.indexOf(',')
                    // Everything after the first comma is decoded, so "data:image/png;base64,AAAA"
                    // decodes "AAAA". Without a comma the call answers code 2009 with this
                    // message.
                    if (comma < 0) throw IllegalArgumentException("data URL 解析失败")
                    android.util.Base64.decode(url.substring(comma + 1), android.util.Base64.DEFAULT)
                } else if (url.startsWith("http://", true) || url.startsWith("https://", true)) {
                    java.net.URL(url).openStream().use { it.readBytes() }
                } else {
                    // 仅 http/https:file: 等其他地址不读取
                    throw IllegalArgumentException("不支持的 url")
                }
                // An empty download or empty decoded data ends as code 2009 before any MediaStore
                // row is inserted.
                if (bytes.isEmpty()) throw IllegalStateException("图片下载失败")
                val values = android.content.ContentValues().apply {
                    // The file name comes from the current time in milliseconds, as
                    // im_<millis>.jpg.
                    put(android.provider.MediaStore.Images.Media.DISPLAY_NAME, "im_${System.currentTimeMillis()}.jpg")
                    put(android.provider.MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                    // RELATIVE_PATH is only set on Android 10 (Q) and later; older versions insert
                    // without it.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                        put(android.provider.MediaStore.Images.Media.RELATIVE_PATH, android.os.Environment.DIRECTORY_PICTURES)
                    }
                }
                val resolver = context.contentResolver
                val uri = resolver.insert(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                    ?: throw IllegalStateException("写入相册失败")
                // A null output stream is turned into code 2009 by the thrown exception.
                resolver.openOutputStream(uri)?.use { it.write(bytes) }
                    ?: throw IllegalStateException("写入相册失败")
                ctx.respond(0, JSONObject(), null)
            } catch (e: SecurityException) {
                ctx.respond(2008, JSONObject(), "未授权存储,请到 设置 中允许")
            } catch (e: Exception) {
                ctx.respond(2009, JSONObject(), e.message ?: "保存失败")
            }
        }.start()
    }
}
