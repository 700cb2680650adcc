/*
 * Robolectric tests of the update bridge module against a live UpdateServer on loopback. Before
 * each test, serveV1 wipes the installed pak and starts a server with a v1 pak on the fixed port,
 * and stop frees that port afterwards. Tests call the module through callBridge, then check the
 * answers and events, the page the WebView serves at /index.html, the server's download count and
 * whether a dialog appeared.
 */
package com.teldenex

import android.content.DialogInterface
import android.content.Intent
import androidx.appcompat.app.AlertDialog
import com.teldenex.Start.Companion.webViewOf
import com.teldenex.resource.ResourceStore
import java.io.File
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.util.Base64
import kotlin.experimental.xor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import updateserver.UpdateServer

@RunWith(RobolectricTestRunner::class)
class UpdateJobsTest {
    @get:Rule val tmp = TemporaryFolder()
    private val webView = webViewOf(Robolectric.buildActivity(MainActivity::class.java).setup().get())
    private lateinit var server: UpdateServer

    /**
     * This writes the HTML as the only index.html of a new temporary folder, then bundles and
     * packs it with the app's key. Another signer gives a pak whose signature the app's public key
     * does not match.
     */
    private fun pak(html: String, signer: PrivateKey = UpdateServer.privateKey()): ByteArray {
        val dir = tmp.newFolder().also { File(it, "index.html").writeText(html) }
        return UpdateServer.pak(UpdateServer.bundle(dir.toPath()), Base64.getDecoder().decode(UpdateServer.AES_KEY), signer)
    }

    @Before
    fun serveV1() {
        // ResourceStore keeps its folder across the tests of one sandbox: start each with no pak installed.
        ResourceStore.installedVersionFile.delete()
        ResourceStore.pakFile.delete()
        ResourceStore.currentDir.deleteRecursively()
        // The server offers pak version 1.0.1. Its app version is not newer than the app's,
        // because the first test sees no dialog.
        server = UpdateServer(UpdateServer.PORT, pak("v1"), "1.0.1", "2026.6.96", "http://127.0.0.1/app.apk")
    }

    /**
     * Every test binds the same port, so the server must stop before the next serveV1 starts a new
     * one.
     */
    @After fun stop() = server.stop()

    private fun call(method: String, payload: String = "{}") = callBridge(webView, "update", method, payload)
    /**
     * The !! fails the test when the client serves nothing for /index.html.
     */
    private fun page() = serveOrigin(webView, "/index.html")!!.data.readBytes().decodeToString()

    @Test
    fun installsThePakOnceAndServesIt() {
        // Before any check, with no pak installed, the reported pakVersion is empty.
        assertTrue(call("getCurrent").contains(""""pakVersion":"""""))
        // A forced check downloads, verifies and installs the pak, then emits update.applied with
        // its version.
        assertTrue(call("check", """{"force":true}""").contains("""__emit('update.applied', {"pakVersion":"1.0.1"})"""))
        assertTrue(call("getCurrent").contains(""""pakVersion":"1.0.1""""))
        assertEquals("v1", page())
        // Equality on the lines shows a second check, against the same version, evaluates only its
        // answer, with hasUpdate false and no event.
        assertEquals(listOf("window.AppBridge && window.AppBridge.__resolve('c', 0, {\"hasUpdate\":false}, '');"), call("check").lines())
        // One download across both checks shows the second check did not fetch the pak again.
        assertEquals(1, server.pakDownloads)
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun badPaksFailAndKeepTheInstalledOne() {
        call("check", """{"force":true}""")
        // The pak header is 4 + 1 + 12 + 4 = 21 bytes (magic, format, nonce, length), so byte 30
        // is the tenth ciphertext byte. The "v2" bundle is 30 bytes, which makes a 46-byte
        // ciphertext with its tag, so the flip always lands inside it.
        val tampered = pak("v2").also { it[30] = it[30] xor 1 }
        // A freshly generated key, so its signature cannot verify against the key the app holds.
        val otherKey = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair().private
        for (bad in listOf(tampered, pak("v2", otherKey))) {
            server.pak = bad
            // Raising the version makes the app take the bad pak as an update and try to install
            // it.
            server.pakVersion = "1.0.2"
            assertTrue(call("check", """{"force":true}""").contains("__emit('update.failed'"))
            // A failed install must leave the installed version and the served page at v1.
            assertTrue(call("getCurrent").contains(""""pakVersion":"1.0.1""""))
            assertEquals("v1", page())
        }
    }

    @Test
    fun newerAppVersionOffersTheDownload() {
        server.appVersion = "2026.7.1"
        // An app version newer than the app's emits update.apkAvailable and shows an AlertDialog.
        assertTrue(call("check").contains("""__emit('update.apkAvailable', {"version":"2026.7.1""""))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Draining runs the tasks the button click posted before the started activity is read.
        Start.drain(webView)
        val open = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, open.action)
        // The positive button opens the server's apk URL with a VIEW intent.
        assertEquals("http://127.0.0.1/app.apk", open.dataString)
    }
}
