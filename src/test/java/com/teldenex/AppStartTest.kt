/*
 * Starts MainActivity under Robolectric and checks the container from the page's side. The bridge
 * object must be registered, the entry URL loaded and local files served. Bridge calls must be
 * answered through window.AppBridge.__resolve with the call id, a code, a payload and an error
 * string.
 */
package com.teldenex

import androidx.lifecycle.Lifecycle
import com.teldenex.Start.Companion.drain
import com.teldenex.Start.Companion.post
import com.teldenex.Start.Companion.webViewOf
import com.teldenex.container.WebViewHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val webView = webViewOf(activity)

    @Test
    fun startsWithTheBridgeAndServesTheFallbackPage() {
        assertEquals(Lifecycle.State.RESUMED, activity.lifecycle.currentState)
        val page = shadowOf(webView)
        assertNotNull(page.getJavascriptInterface(WebViewHost.JS_INTERFACE))
        assertEquals("${WebViewHost.ORIGIN}/index.html", page.lastLoadedUrl)
        // index.html comes back as text/html and holds the __resolve hook; a path with no file is
        // answered with 404.
        val index = serveOrigin(webView, "/index.html")!!
        assertEquals("text/html", index.mimeType)
        assertTrue(index.data.readBytes().decodeToString().contains("__resolve"))
        assertEquals(404, serveOrigin(webView, "/missing.js")!!.statusCode)
    }

    @Test
    fun answersThroughResolve() {
        post(webView, """{"callId":"7","module":"storage","method":"get","payload":{"key":"k"}}""")
        // storage.get on an unset key answers with code 0, a null value and an empty error string.
        assertEquals(listOf("window.AppBridge && window.AppBridge.__resolve('7', 0, {\"value\":null}, '');"), drain(webView))
    }

    @Test
    fun unknownModuleAnswers1002() {
        post(webView, """{"callId":"8","module":"nope","method":"x"}""")
        assertTrue(drain(webView).single().contains("__resolve('8', 1002,"))
    }
}
