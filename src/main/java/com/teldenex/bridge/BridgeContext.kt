/*
 * Holds one call's id, its target WebView and a reply function bound to both.
 */
package com.teldenex.bridge

import android.webkit.WebView

data class BridgeContext(
    val callId: String,
    val webView: WebView,
    val respond: (code: Int, data: Any, message: String?) -> Unit
)
