/*
 * Robolectric tests of the notify bridge module and the app events around it. Each test drives a
 * real MainActivity and plays the page through callBridge and drain, then checks the outcome on
 * the shadow NotificationManager, the shadow activity or the shadow application. JUnit builds a
 * new instance for every test method, so each test gets its own activity, WebView and shadow
 * manager from the field initializers below.
 */
package com.teldenex

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.teldenex.Start.Companion.drain
import com.teldenex.Start.Companion.webViewOf
import com.teldenex.service.KeepAliveService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotifyJobsTest {
    /**
     * setup() takes the activity through create, start and resume. The controller is kept so that
     * tests can later pause, resume or deliver a new intent to the same activity.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    /**
     * This holds only while MainActivity's content view has the WebView as its first child;
     * webViewOf fails otherwise.
     */
    private val webView = webViewOf(activity)
    private val app = RuntimeEnvironment.getApplication()
    private val nm = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    /**
     * The result is every script evaluated after the request, joined by newlines, so the checks
     * use contains on the answer rather than equality.
     */
    private fun call(method: String, payload: String = "{}") = callBridge(webView, "notify", method, payload)

    @Test
    fun showReplacesByTagAndClearRemoves() {
        call("show", """{"tag":"t1","body":"one"}""")
        call("show", """{"tag":"t1","title":"Bob","body":"two"}""")
        call("show", """{"tag":"t2","body":"x"}""")
        // Two tags were posted, t1 twice and t2 once. The second show of t1 replaced the first
        // instead of adding a notification, which leaves 2.
        assertEquals(2, nm.allNotifications.size)
        // The test finds the notification under the tag's hashCode, so it relies on the app using
        // that as the notification id.
        val n = nm.getNotification("t1".hashCode())
        assertEquals("im_messages", n.channelId)
        assertEquals("Bob", shadowOf(n).contentTitle)
        assertEquals("two", shadowOf(n).contentText)
        assertEquals(app.applicationInfo.icon, n.smallIcon.resId)
        call("show", """{"body":"no title"}""")
        // A show without a tag is expected at id 4096, and a show without a title is expected to
        // fall back to "Teldenex".
        assertEquals("Teldenex", shadowOf(nm.getNotification(4096)).contentTitle)
        call("clear", """{"tag":"t1"}""")
        // Only t1 is removed: t2 and the untagged one at 4096 remain.
        assertEquals(2, nm.allNotifications.size)
        // clear with the empty payload removes every notification.
        assertTrue(call("clear").contains("""{"ok":true}"""))
        assertEquals(0, nm.allNotifications.size)
        // For setBadge only the ok answer is checked, with no visible effect asserted.
        assertTrue(call("setBadge").contains("""{"ok":true}"""))
    }

    @Test
    fun permissionAnswersGrantedAndAsksThroughTheActivity() {
        nm.setNotificationsEnabled(false)
        // getPermission follows the manager's enabled flag, as the later call on the last line of
        // this test shows when the flag is turned on.
        assertTrue(call("getPermission").contains("""{"granted":false}"""))
        // The request answers false at once while the activity asks the system. single() also
        // asserts that exactly one permission was requested.
        assertTrue(call("requestPermission").contains("""{"granted":false}"""))
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        nm.setNotificationsEnabled(true)
        assertTrue(call("getPermission").contains("""{"granted":true}"""))
    }

    @Test
    fun foregroundChangesReachThePage() {
        controller.pause()
        // single() fails on no event or on more than one, so pausing must emit exactly one
        // foreground script.
        assertTrue(drain(webView).single().contains("""__emit('app.foreground', {"foreground":false})"""))
        assertTrue(call("isForeground").contains("""{"foreground":false}"""))
        controller.resume()
        assertTrue(drain(webView).single().contains("""__emit('app.foreground', {"foreground":true})"""))
    }

    @Test
    fun notificationTapAndDeepLinkReachThePage() {
        call("show", """{"tag":"m1","data":{"room":7}}""")
        // savedIntent is the intent the notification's tap would send. newIntent hands it to the
        // running activity, which must emit the tag and the data given to show.
        val tap = shadowOf(nm.allNotifications.single().contentIntent).savedIntent
        controller.newIntent(tap)
        assertTrue(drain(webView).single().contains("""__emit('notify.tap', {"tag":"m1","data":{"room":7}})"""))

        val link = Intent(Intent.ACTION_VIEW, Uri.parse("teldenex://chat/room?id=7"))
        // This is a second activity started fresh from a VIEW intent. last() is used because
        // startup may evaluate other scripts before the deeplink event.
        val cold = Robolectric.buildActivity(MainActivity::class.java, link).setup().get()
        val event = drain(webViewOf(cold)).last()
        // The expected text escapes every slash as \/ and gives query values as strings, so the
        // app's JSON must match that exactly. The event string is passed as the failure message.
        assertTrue(event, event.contains(
            """__emit('deeplink.open', {"url":"teldenex:\/\/chat\/room?id=7","host":"chat","path":"\/room","query":{"id":"7"}})"""))
    }

    @Test
    fun keepAliveStartsAndStopsTheForegroundService() {
        call("setKeepAlive", """{"enabled":true}""")
        // The shadow application only records the start intent. nextStartedService takes it off
        // that queue.
        val start = shadowOf(app).nextStartedService
        assertEquals(KeepAliveService::class.java.name, start.component!!.className)
        // Robolectric does not run a started service by itself. The test therefore builds the
        // service from the recorded intent and runs onCreate and onStartCommand to see the
        // notification it puts in the foreground.
        val service = Robolectric.buildService(KeepAliveService::class.java, start).create().startCommand(0, 1).get()
        val ongoing = shadowOf(service).lastForegroundNotification
        assertEquals(KeepAliveService.CHANNEL_KEEP_ALIVE, ongoing.channelId)
        assertTrue(ongoing.flags and android.app.Notification.FLAG_ONGOING_EVENT != 0)
        call("setKeepAlive", """{"enabled":false}""")
        // Turning keep-alive off must stop the same service class.
        assertEquals(KeepAliveService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }
}
