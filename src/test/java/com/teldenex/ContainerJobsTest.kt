/*
 * Checks the container's bridge modules against MainActivity under Robolectric: navigation, media,
 * file inputs, QR scanning, storage, device info and the __sys calls. Each test goes through
 * callBridge with call id c. It then reads either the answer text or what was started, from the
 * application's started-activity queue or from the activity's started-for-result queue. Results
 * are fed back with receiveResult. The controller is kept so that tests can drive the lifecycle
 * for user leaving and destruction.
 */
package com.teldenex

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ContentUris
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Process
import android.provider.MediaStore
import android.view.ViewGroup
import android.webkit.WebChromeClient.FileChooserParams
import android.webkit.WebView
import androidx.browser.customtabs.CustomTabsIntent
import com.journeyapps.barcodescanner.CaptureActivity
import com.google.zxing.client.android.Intents
import com.sun.net.httpserver.HttpServer
import com.teldenex.Start.Companion.webViewOf
import com.teldenex.bridge.AppBridgeJsInterface
import com.teldenex.container.LiveWebActivity
import com.teldenex.container.WebViewHost
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowProcess

@RunWith(RobolectricTestRunner::class)
class ContainerJobsTest {
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    private val webView = webViewOf(activity)
    private val app = RuntimeEnvironment.getApplication()

    private fun call(module: String, method: String, payload: String = "{}") = callBridge(webView, module, method, payload)

    /**
     * Pops the next activity started through the application; each call consumes one.
     */
    private fun started() = shadowOf(app).nextStartedActivity

    @Test
    fun openUrlGoesToTheTargetsPage() {
        // An https url with target webview opens LiveWebActivity, which takes its title and loaded
        // url from the extras.
        call("navigation", "openUrl", """{"url":"https://example.com/live","target":"webview","title":"Live"}""")
        val live = Robolectric.buildActivity(LiveWebActivity::class.java, started()).setup().get()
        assertEquals("Live", live.title)
        val page = live.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        assertEquals("https://example.com/live", shadowOf(page).lastLoadedUrl)

        // target inapp opens a Custom Tab, which is recognised by its session extra.
        call("navigation", "openUrl", """{"url":"https://example.com/a","target":"inapp"}""")
        val tab = started()
        assertEquals(Uri.parse("https://example.com/a"), tab.data)
        assertTrue(tab.hasExtra(CustomTabsIntent.EXTRA_SESSION))

        // A tel: url does not open in a WebView even with target webview; it goes out as a plain
        // ACTION_VIEW.
        call("navigation", "openUrl", """{"url":"tel:123","target":"webview"}""")
        val system = started()
        assertEquals(Intent.ACTION_VIEW, system.action)
        assertFalse(system.hasExtra(CustomTabsIntent.EXTRA_SESSION))
        // A blank url is answered with 1003.
        assertTrue(call("navigation", "openUrl", """{"url":" "}""").contains("'c', 1003,"))
    }

    @Test
    fun shareSendsTextOrUrl() {
        // Blank text falls back to the url, and the started intent is a chooser wrapping the
        // ACTION_SEND in EXTRA_INTENT.
        call("navigation", "share", """{"text":" ","url":"https://example.com"}""")
        val send = started().getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("https://example.com", send.getStringExtra(Intent.EXTRA_TEXT))
        // With neither text nor url, the call is answered with 1003.
        assertTrue(call("navigation", "share").contains("'c', 1003,"))
    }

    @Test
    fun saveImageWritesDataAndDownloadedImages() {
        // Port 0 lets the system pick a free port; img.jpg is answered with three bytes, and any
        // other path gets the server's default 404.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/img.jpg") { it.sendResponseHeaders(200, 3); it.responseBody.use { b -> b.write(byteArrayOf(7, 8, 9)) } }
        server.start()
        val resolver = shadowOf(app.contentResolver)
        val saved = List(2) { ByteArrayOutputStream() }
        // Inserts get ids 1 and 2 in order, so the first saved image is written into saved[0] and
        // the second into saved[1].
        resolver.setNextDatabaseIdForInserts(1)
        saved.forEachIndexed { i, out -> resolver.registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, i + 1L), out) }
        try {
            // A data: URL is saved from its own bytes, without any download.
            assertTrue(call("media", "saveImage", """{"url":"data:image/jpeg;base64,AQID"}""").contains("'c', 0,"))
            val base = "http://127.0.0.1:${server.address.port}"
            assertTrue(call("media", "saveImage", """{"url":"$base/img.jpg"}""").contains("'c', 0,"))
            assertArrayEquals(byteArrayOf(1, 2, 3), saved[0].toByteArray())
            assertArrayEquals(byteArrayOf(7, 8, 9), saved[1].toByteArray())
            val file = File.createTempFile("img", ".jpg").apply { writeBytes(byteArrayOf(4, 5, 6)); deleteOnExit() }
            // A file: URL is refused with 2009 before anything is inserted, which the insert count
            // staying at 2 confirms.
            assertTrue(call("media", "saveImage", """{"url":"${file.toURI()}"}""").contains("'c', 2009,"))
            assertEquals(2, resolver.insertStatements.size)
            // A failed download is also answered with 2009, and a call with no url at all is
            // answered with 2001.
            assertTrue(call("media", "saveImage", """{"url":"$base/missing.jpg"}""").contains("'c', 2009,"))
            assertTrue(call("media", "saveImage").contains("'c', 2001,"))
        } finally {
            // The server is stopped even when an assertion fails.
            server.stop(0)
        }
    }

    @Test
    fun livePipEntersPictureInPictureOnlyWhenEligible() {
        // The feature flag is needed because PipController checks it before entering.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true)
        call("media", "setLivePip", """{"eligible":false}""")
        // userLeaving delivers the user-leave hint; with eligible false the activity stays out of
        // picture-in-picture.
        controller.userLeaving()
        assertFalse(activity.isInPictureInPictureMode)
        call("media", "setLivePip", """{"eligible":true}""")
        controller.userLeaving()
        assertTrue(activity.isInPictureInPictureMode)
    }

    /**
     * Minimal chooser parameters: one accept type, the given mode and no capture.
     */
    private fun params(accept: String, mode: Int) = object : FileChooserParams() {
        override fun getMode() = mode
        override fun getAcceptTypes() = arrayOf(accept)
        override fun isCaptureEnabled() = false
        override fun getTitle() = null
        override fun getFilenameHint() = null
        override fun createIntent() = Intent()
    }

    @Test
    fun fileInputGetsPickedFilesOrNull() {
        val chrome = shadowOf(webView).webChromeClient!!
        // Starts non-null so that the cancelled case proves the callback really delivered null.
        var got: Array<Uri>? = emptyArray()
        // Opens the chooser, takes the intent it started for a result and answers that intent with
        // the given code and data; returns the chooser intent.
        fun choose(accept: String, mode: Int, resultCode: Int, data: Intent?): Intent {
            assertTrue(chrome.onShowFileChooser(webView, { got = it }, params(accept, mode)))
            val chooser = shadowOf(activity).nextStartedActivityForResult.intent
            shadowOf(activity).receiveResult(chooser, resultCode, data)
            return chooser
        }
        val a = Uri.parse("content://docs/a")
        val b = Uri.parse("content://docs/b")
        val pick = choose("application/pdf", FileChooserParams.MODE_OPEN, Activity.RESULT_OK, Intent().setData(a))
        // The chooser wraps a picker intent whose type is the accept type.
        assertEquals("application/pdf", pick.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.type)
        assertArrayEquals(arrayOf(a), got)
        // Several picks arrive as ClipData items and are delivered in order.
        val many = Intent().apply { clipData = ClipData.newRawUri("", a).apply { addItem(ClipData.Item(b)) } }
        choose("application/pdf", FileChooserParams.MODE_OPEN_MULTIPLE, Activity.RESULT_OK, many)
        assertArrayEquals(arrayOf(a, b), got)
        // Cancelling delivers null.
        choose("application/pdf", FileChooserParams.MODE_OPEN, Activity.RESULT_CANCELED, null)
        assertNull(got)

        // With the camera permission granted and a camera app resolvable, an image input adds a
        // capture intent to the chooser.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val camera = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "cam"; name = "Cam" } }
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera)
        val withCamera = choose("image/*", FileChooserParams.MODE_OPEN, Activity.RESULT_OK, null)
        // The capture intent writes to a FileProvider uri, and an OK result without data delivers
        // that uri.
        val capture = withCamera.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS, Intent::class.java)!!.single()
        val out = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        assertEquals("com.teldenex.fileprovider", out.authority)
        assertArrayEquals(arrayOf(out), got)
    }

    @Test
    fun scanAnswersTheCodeACancelOrUnavailable() {
        // Each scan starts CaptureActivity for a result and returns the scripts sent to the page.
        fun scan(resultCode: Int, data: Intent?): String {
            call("scan", "scanQRCode")
            val request = shadowOf(activity).nextStartedActivityForResult.intent
            assertEquals(CaptureActivity::class.java.name, request.component!!.className)
            shadowOf(activity).receiveResult(request, resultCode, data)
            return Start.drain(webView).joinToString()
        }
        assertTrue(scan(Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, "QR-1")).contains("""'c', 0, {"result":"QR-1"}"""))
        // The scanned code comes back in the result payload, and a cancel is answered with 2402.
        assertTrue(scan(Activity.RESULT_CANCELED, null).contains("'c', 2402,"))
        // A call still arriving after the activity is gone.
        val bridge = shadowOf(webView).getJavascriptInterface(WebViewHost.JS_INTERFACE) as AppBridgeJsInterface
        controller.pause().stop().destroy()
        bridge.postMessage("""{"callId":"c","module":"scan","method":"scanQRCode"}""")
        // After destruction the call still gets an answer, with 2003, rather than none.
        assertTrue(Start.drain(webView).joinToString().contains("'c', 2003,"))
    }

    @Test
    fun storageDeviceAndSys() {
        // A number stored under k is read back as text, and after remove the value is null.
        call("storage", "set", """{"key":"k","value":1}""")
        assertTrue(call("storage", "get", """{"key":"k"}""").contains("""{"value":"1"}"""))
        call("storage", "remove", """{"key":"k"}""")
        assertTrue(call("storage", "get", """{"key":"k"}""").contains("""{"value":null}"""))
        // device.getInfo reports the package name as bundleId.
        assertTrue(call("device", "getInfo").contains(""""bundleId":"com.teldenex""""))
        // The handshake answer lists module.method names, and three of them are checked.
        val methods = call("__sys", "handshake")
        listOf("scan.scanQRCode", "media.saveImage", "navigation.share").forEach { assertTrue(it, methods.contains("\"$it\"")) }
        assertTrue(call("__sys", "ready").contains("'c', 0,"))
        // exit is answered with 0, finishes the activity and kills the process.
        assertTrue(call("__sys", "exit").contains("'c', 0,"))
        assertTrue(activity.isFinishing)
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
    }
}
