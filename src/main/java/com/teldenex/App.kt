/*
 * Keeps a process-wide handle to the Application and tracks whether any Activity is resumed.
 * Lifecycle callbacks registered in onCreate count resumes against pauses. They flip
 * NotifyModule.foreground when the count moves between 0 and 1. They also keep topActivity on the
 * most recently resumed Activity until that same instance is destroyed.
 */
package com.teldenex

import android.app.Application
import com.teldenex.bridge.modules.NotifyModule

class App : Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this
        registerForegroundTracker()
    }

    /**
     * 跟踪进程是否在前台（有任意 Activity 处于 resumed），并记录当前顶层 Activity。
     */
    private fun registerForegroundTracker() {
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            // Counts resumed Activities. Going from A to B pauses A before B resumes, so the count
            // runs 1, 0, 1 and foreground briefly reads false.
            private var resumedCount = 0
            override fun onActivityResumed(activity: android.app.Activity) {
                topActivity = activity
                resumedCount++
                if (resumedCount == 1) {
                    NotifyModule.foreground = true
                }
            }
            override fun onActivityPaused(activity: android.app.Activity) {
                // Clamped so an unmatched pause cannot push the count below zero.
                resumedCount = (resumedCount - 1).coerceAtLeast(0)
                if (resumedCount == 0) {
                    NotifyModule.foreground = false
                }
            }
            override fun onActivityCreated(activity: android.app.Activity, savedInstanceState: android.os.Bundle?) {}
            override fun onActivityStarted(activity: android.app.Activity) {}
            override fun onActivityStopped(activity: android.app.Activity) {}
            override fun onActivitySaveInstanceState(activity: android.app.Activity, outState: android.os.Bundle) {}
            override fun onActivityDestroyed(activity: android.app.Activity) {
                // Identity check, so destroying an older Activity does not clear a newer one that
                // has since resumed.
                if (topActivity === activity) topActivity = null
            }
        })
    }

    companion object {
        lateinit var instance: App
            private set

        /** 当前顶层 Activity */
        var topActivity: android.app.Activity? = null
            private set
    }
}
