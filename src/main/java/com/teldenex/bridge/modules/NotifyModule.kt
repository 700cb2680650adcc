/*
 * Serves the JS bridge's notify methods and pushes app events back into the page. invoke routes
 * each method name to a private handler that replies through ctx.respond; an unknown name gets
 * 1002 and any throw gets 2001. show posts on a single high-importance channel under an id derived
 * from tag, and its tap Intent reopens MainActivity with tag and data as extras, which dispatchTap
 * can turn back into a notify.tap event. The companion keeps the WebView of the most recently
 * constructed module as the only target for emit, so events are dropped until one module exists.
 */
package com.teldenex.bridge.modules

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.WebView
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.teldenex.App
import com.teldenex.MainActivity
import com.teldenex.bridge.BridgeContext
import com.teldenex.bridge.BridgeModule
import com.teldenex.service.KeepAliveService
import org.json.JSONObject

/**
 * notify.* — IM 消息提醒的 Android 实现。
 *
 *  - requestPermission: {} → { granted:Bool }
 *  - getPermission:     {} → 同上(不触发弹窗)
 *  - show:              {title?, body?, tag, data} → { ok:Bool }
 *  - clear:             {tag?} → { ok:Bool }
 *  - setBadge:          {} → { ok:Bool }
 *  - isForeground:      {} → { foreground:Bool }
 *  - setKeepAlive:      {enabled} → { ok:Bool }
 *  - tap:               event "notify.tap" → {tag, data}
 *  - deeplink:          event "deeplink.open" → {url, host, path, query}
 *  - 前后台:            event "app.foreground" → {foreground}
 */
class NotifyModule(private val webView: WebView) : BridgeModule {
  override val name: String = "notify"

  private val app: App get() = App.instance
  private val mainHandler = Handler(Looper.getMainLooper())

  /**
   * Every construction replaces the companion's target, so taps, deeplinks and foreground changes
   * go to the newest module's WebView.
   */
  init { activeWebView = webView }

  override fun invoke(method: String, payload: Any?, ctx: BridgeContext) {
    // A null or non-object payload becomes an empty object, so handlers fall back to their
    // optString/optBoolean defaults.
    val p = payload as? JSONObject ?: JSONObject()
    try {
      when (method) {
        "requestPermission" -> requestPermission(ctx)
        "getPermission"     -> getPermission(ctx)
        "show"              -> show(p, ctx)
        "clear"             -> clear(p, ctx)
        "setBadge"          -> setBadge(ctx)
        "isForeground"      -> isForeground(ctx)
        "setKeepAlive"      -> setKeepAlive(p, ctx)
        else -> ctx.respond(1002, JSONObject(), "unknown method $method")
      }
    } catch (t: Throwable) {
      Log.e(TAG, "notify.$method failed", t)
      // Catching Throwable means a failure in any handler still answers the JS call, with the
      // exception message.
      ctx.respond(2001, JSONObject(), "notify.$method 失败: ${t.message}")
    }
  }

  /** 通知权限(Android 13+ POST_NOTIFICATIONS)。 */
  private fun requestPermission(ctx: BridgeContext) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      val granted = ContextCompat.checkSelfPermission(app, Manifest.permission.POST_NOTIFICATIONS) ==
        PackageManager.PERMISSION_GRANTED
      // The dialog is only asked for when the permission is missing; it is posted to the main
      // looper, so it runs after this reply.
      if (!granted) {
        // 真正的申请在 MainActivity(Activity 才能弹权限对话框);这里只回执。
        mainHandler.post { MainActivity.requestNotificationPermission() }
      }
      // Reports the state at call time, before the user answers any dialog; JS has to call
      // getPermission later to see the outcome.
      ctx.respond(0, JSONObject().put("granted", areNotificationsEnabled()),
                  null)
    } else {
      // <13 默认就能发通知(还可能被用户关,由 areNotificationsEnabled 兜底)
      ctx.respond(0, JSONObject().put("granted", areNotificationsEnabled()), null)
    }
  }

  private fun getPermission(ctx: BridgeContext) {
    ctx.respond(0, JSONObject().put("granted", areNotificationsEnabled()), null)
  }

  /**
   * False both when the runtime permission is missing and when the user turned the app's
   * notifications off.
   */
  private fun areNotificationsEnabled(): Boolean =
    NotificationManagerCompat.from(app).areNotificationsEnabled()

  /**
   * show —— 显示/覆盖同 tag 的通知。
   * payload: {title?, body?, tag, data}
   * tag 和 data 随点击 Intent 的 extra 带回 MainActivity。
   */
  private fun show(p: JSONObject, ctx: BridgeContext) {
    // An empty or absent title falls back to the app label.
    val title = p.optString("title", "").let { if (it.isEmpty()) app.applicationInfo.loadLabel(app.packageManager).toString() else it }
    val body  = p.optString("body", "")
    val tag   = p.optString("tag", "").trim()
    // data may be an object, stored as its JSON text, or a plain string; absent gives "".
    val data  = p.optJSONObject("data")?.toString() ?: p.optString("data", "")

    // On O and later, a notification needs its channel to exist before it is posted.
    ensureMessageChannel()

    // Equal tags give equal ids, so showing tag "chat1" twice updates one notification instead of
    // adding a second.
    val notifyId = notifyId(tag)
    val tapIntent = Intent(app, MainActivity::class.java).apply {
      flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
      putExtra(EXTRA_NOTIFY_TAG, tag)
      putExtra(EXTRA_NOTIFY_DATA, data)
    }
    // notifyId doubles as the request code, giving each tag its own PendingIntent;
    // FLAG_UPDATE_CURRENT refreshes its extras, so a tap carries the latest data for that tag.
    val pending = PendingIntent.getActivity(
      app,
      notifyId,
      tapIntent,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )

    val n = NotificationCompat.Builder(app, CHANNEL_MESSAGES)
      .setContentTitle(title)
      .setContentText(body)
      .setSmallIcon(app.applicationInfo.icon)
      .setAutoCancel(true)
      .setPriority(NotificationCompat.PRIORITY_HIGH)
      .setCategory(NotificationCompat.CATEGORY_MESSAGE)
      .setContentIntent(pending)
      .setStyle(NotificationCompat.BigTextStyle().bigText(body))

    val nm = NotificationManagerCompat.from(app)
    // With notifications disabled nothing is posted, yet the reply below is still ok:true; a
    // SecurityException is only logged.
    if (areNotificationsEnabled()) {
      try { nm.notify(notifyId, n.build()) } catch (e: SecurityException) {
        Log.w(TAG, "notify blocked by permission", e)
      }
    }
    ctx.respond(0, JSONObject().put("ok", true), null)
  }

  private fun clear(p: JSONObject, ctx: BridgeContext) {
    val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    val tag = p.optString("tag", "").trim()
    // A blank tag cancels all of this app's notifications, not only those from show.
    if (tag.isNotEmpty()) nm.cancel(notifyId(tag)) else nm.cancelAll()
    ctx.respond(0, JSONObject().put("ok", true), null)
  }

  /**
   * 设置角标。这里只返回 ok,不实际改角标。
   */
  private fun setBadge(ctx: BridgeContext) {
    ctx.respond(0, JSONObject().put("ok", true), null)
  }

  private fun isForeground(ctx: BridgeContext) {
    ctx.respond(0, JSONObject().put("foreground", foreground), null)
  }

  /** 控制保活服务开关 */
  private fun setKeepAlive(p: JSONObject, ctx: BridgeContext) {
    // A missing enabled counts as false, so an empty payload stops the service.
    val enabled = p.optBoolean("enabled", false)
    val svc = Intent(app, KeepAliveService::class.java)
    if (enabled) {
      // From O on, a service started this way is expected by the platform to call startForeground
      // shortly after.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) app.startForegroundService(svc)
      else app.startService(svc)
    } else {
      app.stopService(svc)
    }
    ctx.respond(0, JSONObject().put("ok", true), null)
  }

  private fun ensureMessageChannel() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // An existing channel is left untouched, so the name, importance and vibration set below apply
    // only on first creation.
    if (nm.getNotificationChannel(CHANNEL_MESSAGES) != null) return
    val ch = NotificationChannel(
      CHANNEL_MESSAGES,
      "消息提醒",
      NotificationManager.IMPORTANCE_HIGH
    ).apply {
      description = "IM / 群聊新消息提醒"
      enableVibration(true)
    }
    nm.createNotificationChannel(ch)
  }

  /** 同 tag 稳定 id;无 tag 走固定 id */
  private fun notifyId(tag: String): Int =
    if (tag.isEmpty()) DEFAULT_NOTIFY_ID else tag.hashCode()

  companion object {
    private const val TAG = "NotifyModule"
    /** 消息通知渠道 id */
    const val CHANNEL_MESSAGES = "im_messages"
    /** 通知点击 Intent 的 EXTRA 键 */
    const val EXTRA_NOTIFY_TAG = "notify_tag"
    const val EXTRA_NOTIFY_DATA = "notify_data"
    // Every untagged show uses this id, so untagged notifications replace one another.
    private const val DEFAULT_NOTIFY_ID = 4096

    // Written by each constructor and read by emit; @Volatile makes the latest write visible
    // across threads.
    @Volatile
    private var activeWebView: WebView? = null

    /** 前后台状态;变化时向 JS 派发 app.foreground */
    @Volatile
    var foreground: Boolean = false
      set(value) {
        // Writing the current value emits nothing, so JS sees app.foreground only on a real
        // change.
        if (foreground == value) return
        field = value
        emit("app.foreground", JSONObject().put("foreground", value))
      }

    private val main = Handler(Looper.getMainLooper())

    /** 通知点击 → notify.tap {tag, data} */
    fun dispatchTap(tag: String?, data: String?) {
      // Taps without a tag are dropped, so untagged notifications never produce notify.tap.
      if (tag.isNullOrEmpty()) return
      // data is parsed as a JSON object when possible, otherwise sent as the raw string; null
      // becomes {}. E.g. "{\"id\":5}" arrives as an object, "abc" as a string.
      emit("notify.tap", JSONObject().put("tag", tag).put("data", if (data == null) JSONObject() else try { JSONObject(data) } catch (_: Throwable) { data }))
    }

    /** deeplink → deeplink.open {url, host, path, query} */
    fun dispatchDeepLink(uri: Uri?) {
      if (uri == null) return
      val query = JSONObject()
      // A failure reading parameters, as on an opaque URI, leaves query empty or partial while the
      // event is still sent.
      try {
        for (k in uri.queryParameterNames) {
          // getQueryParameter returns the first value, so ?a=1&a=2 yields a:"1".
          query.put(k, uri.getQueryParameter(k) ?: "")
        }
      } catch (_: Throwable) {}
      val payload = JSONObject()
        .put("url", uri.toString())
        .put("host", uri.host ?: "")
        .put("path", uri.path ?: "")
        .put("query", query)
      emit("deeplink.open", payload)
    }

    private fun emit(event: String, payload: JSONObject) {
      // With no WebView yet the event is discarded, not queued.
      val wv = activeWebView ?: return
      // The payload's JSON text serves as a JS object literal; the && guard skips pages without
      // AppBridge.
      val js = "window.AppBridge && window.AppBridge.__emit('$event', ${payload});"
      // WebView calls must run on the main thread, so posting lets emit be called from any thread.
      main.post { wv.evaluateJavascript(js, null) }
    }
  }
}
