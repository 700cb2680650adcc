/*
 * Downloads and installs a new resource pak on a background thread. It reads the latest record and
 * skips it when its sha256 equals the installed pak's hash, unless force is set. It stores the
 * download as pakNewFile, decodes it with the keys from resources and extracts it into
 * ResourceStore.currentDir. Then it renames the file to pakFile and records the version. Every
 * failure ends in a logged warning and an update.failed event.
 */
package com.teldenex.update

import android.util.Base64
import android.util.Log
import android.webkit.WebView
import com.teldenex.R
import com.teldenex.bridge.AppBridgeJsInterface
import com.teldenex.crypto.BundleExtractor
import com.teldenex.crypto.PakDecoder
import com.teldenex.resource.ResourceStore
import java.net.URL
import org.json.JSONObject

/**
 * 资源包更新：向更新服务器查询最新 pak，下载、验签解密、解包到 ResourceStore，
 * 结果以 update.applied {pakVersion} / update.failed {reason} 事件告知页面。
 */
object UpdateChecker {
    fun checkAndDispatch(webView: WebView, force: Boolean) {
        // The resources are taken from the WebView's context before the thread starts.
        val res = webView.context.resources
        Thread {
            try {
                val latest = JSONObject(URL(res.getString(R.string.update_base_url) + "/pak/latest").readText())
                // Unless forced, a pak identical to the installed one is not downloaded again.
                if (!force && latest.getString("sha256") == ResourceStore.currentPakHash()) return@Thread
                val pak = URL(latest.getString("url")).openStream().use { it.readBytes() }
                ResourceStore.pakNewFile.writeBytes(pak)
                // Decoded before anything installed is touched, so a bad pak leaves the current files.
                val bundle = PakDecoder.decode(
                    pak,
                    Base64.decode(res.getString(R.string.pak_aes_key), Base64.DEFAULT),
                    res.getString(R.string.pak_public_key)
                )
                BundleExtractor.extractTo(bundle, ResourceStore.currentDir)
                ResourceStore.pakNewFile.renameTo(ResourceStore.pakFile)
                val version = latest.getString("version")
                ResourceStore.writeInstalledVersion(version)
                AppBridgeJsInterface.emit(webView, "update.applied", JSONObject().put("pakVersion", version))
            } catch (e: Exception) {
                Log.w("UpdateChecker", "pak update failed", e)
                // The reason is the exception message, or the exception's class name when it has
                // no message.
                AppBridgeJsInterface.emit(webView, "update.failed", JSONObject().put("reason", e.message ?: e.javaClass.simpleName))
            }
        }.start()
    }
}
