/*
 * Holds a flag that the page sets and, while it is set, switches the given activity into
 * picture-in-picture with default parameters. This happens only on Android O or newer, where the
 * device declares the feature.
 */
package com.teldenex.container

import android.app.Activity
import android.app.PictureInPictureParams
import android.content.pm.PackageManager
import android.os.Build

/** 画中画：web 经 media.setLivePip 标记资格，用户离开应用时进入小窗。 */
object PipController {
    @Volatile var eligible: Boolean = false

    fun enterIfEligible(activity: Activity) {
        if (!eligible || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        // Only where the system offers picture-in-picture.
        if (!activity.packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) return
        activity.enterPictureInPictureMode(PictureInPictureParams.Builder().build())
    }
}
