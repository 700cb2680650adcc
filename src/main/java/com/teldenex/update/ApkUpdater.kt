package com.teldenex.update

import android.app.Activity
import android.webkit.WebView

object ApkUpdater {
    fun check(activity: Activity, webView: WebView) {}
}
