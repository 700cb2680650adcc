/*
 * Hosts the WebView container in one Activity and exposes static helpers that act through the
 * companion's current instance. onCreate builds the file chooser and scan launcher before the
 * WebView host. If building the host throws, it shows a text error view instead. It then routes
 * any notification tap and deep link in the launch Intent after a delay, and onNewIntent routes
 * them without that delay. The scan and permission helpers do nothing when no MainActivity is
 * current.
 */
package com.teldenex

import android.Manifest
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.teldenex.bridge.modules.NotifyModule
import com.teldenex.container.FileChooserHelper
import com.teldenex.container.WebViewHost
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions

/**
 * 主 Activity，承载 WebView。
 *
 * 通过 startQrScan 发起二维码扫描，扫码结果回调给调用方。
 */
class MainActivity : AppCompatActivity() {

    private var host: WebViewHost? = null
    private lateinit var fileChooser: FileChooserHelper
    private var qrScanLauncher: androidx.activity.result.ActivityResultLauncher<ScanOptions>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Published for the companion helpers; onDestroy clears it only if no newer instance has
        // replaced it.
        current = this

        fileChooser = FileChooserHelper(this)

        // 扫码启动器
        qrScanLauncher = registerForActivityResult(ScanContract()) { result: ScanIntentResult? ->
            val cb = pendingScan
            // Cleared before invoking so each result reaches its callback once; contents is null
            // when no code was read, for example after a cancel.
            pendingScan = null
            cb?.invoke(result?.contents)
        }

        // 初始化 WebView 容器：失败时（如 WebView 系统组件未装/版本不兼容）退回错误页，
        // 给用户看到原因，而不是启动即闪退
        try {
            // If the constructor throws, host stays null and onDestroy skips it; if a later step
            // throws, the built host is still destroyed there.
            host = WebViewHost(this, fileChooser)
            setContentView(host!!.view)
            host!!.loadEntry()
        } catch (e: Throwable) {
            Log.e("AppBridge", "WebView init failed", e)
            val tv = android.widget.TextView(this).apply {
                text =
                    "WebView 初始化失败：\n" +
                    "${e.javaClass.simpleName}\n${e.message}\n\n" +
                    "提示：请在「设置 → 应用 → Android System WebView」选用兼容当前系统的版本，" +
                    "或卸载 Chrome 的近期更新让系统回退到内置 WebView。"
                gravity = android.view.Gravity.START
                setPadding(48, 96, 48, 48)
                textSize = 14f
            }
            setContentView(tv)
        }

        // 处理冷启动时 Intent 携带的通知点击事件 + deep link
        routeNotifyTap(intent, delayed = true)
        routeDeepLink(intent, delayed = true)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the Activity's Intent so getIntent and the deep-link clearing below act on the
        // newest one.
        setIntent(intent)
        routeNotifyTap(intent, delayed = false)
        routeDeepLink(intent, delayed = false)
    }

    private fun routeNotifyTap(intent: Intent?, delayed: Boolean) {
        val notifyTag = intent?.getStringExtra("notify_tag")
        // A tap is routed only when notify_tag is non-empty; notify_data may be null and is passed
        // through as it is.
        if (notifyTag.isNullOrEmpty()) return
        val notifyData = intent!!.getStringExtra("notify_data")
        val r = Runnable { NotifyModule.dispatchTap(notifyTag, notifyData) }
        // On cold start the dispatch waits 800 ms; from onNewIntent it is only posted to the next
        // main-loop turn.
        if (delayed) Handler(Looper.getMainLooper()).postDelayed(r, 800)
        else Handler(Looper.getMainLooper()).post(r)
    }

    /**
     * 处理 ACTION_VIEW 携带的 deep link，转交 NotifyModule 分发。
     */
    private fun routeDeepLink(intent: Intent?, delayed: Boolean) {
        // Only ACTION_VIEW intents with a non-null data Uri continue; every other Intent returns
        // here.
        val deep = intent?.takeIf { it.action == Intent.ACTION_VIEW }?.data ?: return
        // 标记已处理，避免重复触发
        intent!!.data = null
        val r = Runnable { NotifyModule.dispatchDeepLink(deep) }
        if (delayed) Handler(Looper.getMainLooper()).postDelayed(r, 800)
        else Handler(Looper.getMainLooper()).post(r)
    }

    /** 用户按 Home / Recent 时调用，尝试进入画中画。 */
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        com.teldenex.container.PipController.enterIfEligible(this)
    }

    override fun onDestroy() {
        if (current === this) current = null
        host?.destroy()
        super.onDestroy()
    }

    companion object {
        /**
         * Request codes that tag the results of the two permission requests below.
         */
        private const val REQ_NOTIFY_PERMISSION = 2863
        private const val REQ_BLE_PERMISSIONS = 2846
        @Volatile private var current: MainActivity? = null
        /**
         * Single slot: a second startQrScan before the first result arrives overwrites the earlier
         * callback.
         */
        @Volatile private var pendingScan: ((String?) -> Unit)? = null

        /** 发起二维码扫描 */
        fun startQrScan(cb: (String?) -> Unit): Boolean {
            // Returns false without calling cb when no MainActivity is alive or its launcher is
            // not registered yet.
            val activity = current ?: return false
            val launcher = activity.qrScanLauncher ?: return false
            pendingScan = cb
            val opts = ScanOptions().apply {
                setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                setPrompt("将二维码放入框内即可自动扫描")
                setBeepEnabled(false)
                setOrientationLocked(false)
            }
            return try {
                // On the main thread runOnUiThread launches at once, so launch failures reach the
                // catch; from another thread it only queues, and true means queued.
                activity.runOnUiThread { launcher.launch(opts) }
                true
            } catch (e: Throwable) {
                pendingScan = null
                Log.e("AppBridge", "startQrScan failed", e)
                false
            }
        }

        /**
         * API 31 and up ask for BLUETOOTH_SCAN and BLUETOOTH_CONNECT; older releases ask for
         * ACCESS_FINE_LOCATION instead.
         */
        fun bluetoothPermissions(): Array<String> =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) arrayOf(
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT
            ) else arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)

        /** 请求系统蓝牙权限 */
        fun requestBluetoothPermissions() {
            val activity = current ?: return
            try { activity.requestPermissions(bluetoothPermissions(), REQ_BLE_PERMISSIONS) }
            catch (e: Throwable) { Log.e("AppBridge", "requestBluetoothPermissions failed", e) }
        }

        /** 申请 POST_NOTIFICATIONS（Android 13+ 才需要） */
        fun requestNotificationPermission() {
            // POST_NOTIFICATIONS is a runtime permission only from API 33, so older releases
            // return without asking.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
            val activity = current ?: return
            try {
                activity.requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQ_NOTIFY_PERMISSION)
            } catch (e: Throwable) {
                Log.e("AppBridge", "requestNotificationPermission failed", e)
            }
        }
    }
}
