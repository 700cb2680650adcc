/*
 * Checks a server for a newer app build and offers it to the user. check reads the installed
 * versionName on the calling thread, then fetches the latest record on a background thread. If
 * isNewer finds the server's version higher, it shows a download dialog on the UI thread and emits
 * an event to the page. Any failure is only logged.
 */
package com.teldenex.update

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import com.teldenex.R
import com.teldenex.bridge.AppBridgeJsInterface
import java.net.URL
import org.json.JSONObject

/**
 * 原生壳（APK）更新：服务器上的版本比当前 versionName 新时弹窗提示下载，
 * 并以 update.apkAvailable {version, url} 事件告知页面。
 */
object ApkUpdater {
    fun check(activity: Activity, webView: WebView) {
        val base = activity.getString(R.string.update_base_url)
        val current = activity.packageManager.getPackageInfo(activity.packageName, 0).versionName.orEmpty()
        Thread {
            try {
                val latest = JSONObject(URL("$base/app/latest").readText())
                val version = latest.getString("versionName")
                val url = latest.getString("url")
                if (!isNewer(version, current)) return@Thread
                // The dialog is posted to the UI thread, and the event is emitted from this thread
                // right after, whether or not the dialog appears.
                activity.runOnUiThread {
                    if (activity.isFinishing) return@runOnUiThread
                    AlertDialog.Builder(activity)
                        .setTitle("发现新版本 $version")
                        .setMessage("当前版本 $current，是否下载新版本？")
                        .setPositiveButton("下载") { _, _ ->
                            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                        }
                        .setNegativeButton("稍后", null)
                        .show()
                }
                AppBridgeJsInterface.emit(webView, "update.apkAvailable", JSONObject().put("version", version).put("url", url))
            } catch (e: Exception) {
                Log.w("ApkUpdater", "app update check failed", e)
            }
        }.start()
    }

    /** Dotted versions compared part by part as numbers: 2026.6.100 is newer than 2026.6.96. */
    private fun isNewer(latest: String, current: String): Boolean {
        // Missing or non-numeric parts count as 0: 1.10 beats 1.9, while 1.2 and 1.2.0 are equal
        // and give false.
        val a = latest.split('.').map { it.toIntOrNull() ?: 0 }
        val b = current.split('.').map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(a.size, b.size)) {
            val x = a.getOrElse(i) { 0 }
            val y = b.getOrElse(i) { 0 }
            if (x != y) return x > y
        }
        return false
    }
}
