/*
 * Two ways in share these helpers. run() is a Robolectric test that serves standard input, and
 * main runs it through JUnitCore, exiting 0 on success and 1 on failure. The companion's
 * webViewOf, post and drain are imported by the other tests, so changing when drain counts the app
 * as quiet changes what every test observes.
 */
package com.teldenex

import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import com.teldenex.bridge.AppBridgeJsInterface
import com.teldenex.container.WebViewHost
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import kotlin.system.exitProcess

/**
 * The README's start: boots App and MainActivity in Robolectric and plays the page's part. Each line
 * of standard input is a bridge request posted into the WebView's interface; it prints the URL the
 * WebView loaded and every script the app evaluates (answers and events).
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val webView = webViewOf(activity)
        println("loaded: ${shadowOf(webView).lastLoadedUrl}")
        // Draining before reading input prints the scripts evaluated while the page started.
        drain(webView).forEach(::println)
        System.`in`.bufferedReader().forEachLine { line ->
            if (line.isNotBlank()) post(webView, line)
            drain(webView).forEach(::println)
        }
    }

    companion object {
        /**
         * The !! and the cast make this throw when the content view is missing or its first child
         * is not a WebView.
         */
        fun webViewOf(activity: MainActivity): WebView =
            activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

        /** Posts a request the way the page does, into the interface that WebViewHost registered. */
        fun post(webView: WebView, json: String) =
            (shadowOf(webView).getJavascriptInterface(WebViewHost.JS_INTERFACE) as AppBridgeJsInterface).postMessage(json)

        /**
         * Runs the main looper one task at a time until it is quiet, waiting up to 5 s for worker
         * threads; returns each script the WebView evaluated.
         */
        fun drain(webView: WebView): List<String> {
            val looper = shadowOf(Looper.getMainLooper())
            val page = shadowOf(webView)
            val scripts = mutableListOf<String>()
            // Starting from the script already evaluated keeps drain from reporting one that ran
            // before it was called.
            var seen = page.lastEvaluatedJavascript
            val deadline = System.currentTimeMillis() + 5000
            while (true) {
                // Read before the looper: a worker that has ended has posted all it will.
                val working = workers()
                // A delayed task counts as pending too, so drain keeps running tasks while
                // anything is still scheduled.
                if (!looper.isIdle || looper.nextScheduledTaskTime.toMillis() > 0) {
                    looper.runOneTask()
                    val js = page.lastEvaluatedJavascript
                    // lastEvaluatedJavascript holds only the latest script, and it is read after
                    // each single task. A task that evaluates several scripts therefore yields
                    // only its last. The identity test still reports equal text evaluated again as
                    // a new string object.
                    if (js !== seen) scripts += js
                    seen = js
                } else if (working && System.currentTimeMillis() < deadline) {
                    Thread.sleep(20)
                } else return scripts
            }
        }

        /**
         * Only threads with the JVM's default "Thread-N" names count. Named threads, and pool
         * threads named "pool-…", are not waited for.
         */
        private fun workers() = Thread.getAllStackTraces().keys.any { it.isAlive && it.name.startsWith("Thread-") }

        @JvmStatic
        fun main(args: Array<String>) {
            // Running through JUnitCore lets RobolectricTestRunner set up the Android sandbox that
            // run() needs.
            val result = JUnitCore.runClasses(Start::class.java)
            result.failures.forEach { System.err.println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
