package com.teldenex.update

import android.webkit.WebView

object UpdateChecker {
    fun checkAndDispatch(webView: WebView, force: Boolean) {}
}
