/*
 * Bridges a WebView file input to the system picker: onShowFileChooser stores the callback and
 * accept settings, may ask for camera permission, and launchChooser starts a chooser whose result
 * comes back through deliver. The steps share the pending fields and cameraOutputUri, so only one
 * selection is in flight at a time. The shown branches for denial, dialog cancel and launch
 * failure each end by calling launchChooser or by passing null to the stored callback.
 */
package com.teldenex.container

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import android.provider.Settings
import android.util.Log
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.File

/**
 * `<input type="file">` 的桥接:WebChromeClient.onShowFileChooser 下发的 ValueCallback
 * 必须经 Activity 结果回调把系统文件选择器的结果回灌,否则 input 永远拿不到文件、不触发 change。
 * 图片选择会追加拍照入口;若缺相机权限,先当场询问,允许后再带上拍照入口,
 * 拒绝则降级到相册。
 */
class FileChooserHelper(private val activity: AppCompatActivity) {

    /**
     * Owned between onShowFileChooser and deliver; it is nulled after each answer so it is not
     * invoked again.
     */
    private var pendingCallback: ValueCallback<Array<Uri>>? = null
    private var pendingMultiple = false
    private var pendingAccept = ""
    /** 拍照写入的目标 uri(launch 时建好,返回时取)。 */
    private var cameraOutputUri: Uri? = null

    /**
     * Both launchers are registered in the constructor because AndroidX allows
     * registerForActivityResult only before the activity reaches STARTED, so this helper has to be
     * created early, for example during onCreate.
     */
    private val launcher =
        activity.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
            deliver(r.resultCode, r.data)
        }

    // 相机权限结果。
    private val cameraPermLauncher =
        activity.registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) {
                launchChooser(allowCamera = true)
            } else if (!activity.shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                // 永久拒绝:给设置引导;取消时回落相册
                showCameraSettingsGuide()
            } else {
                launchChooser(allowCamera = false)
            }
        }

    fun onShowFileChooser(
        callback: ValueCallback<Array<Uri>>?,
        params: WebChromeClient.FileChooserParams?
    ): Boolean {
        // Returning false tells the WebView this request was not handled.
        if (callback == null) return false
        pendingCallback?.onReceiveValue(null) // 防叠:取消上一次未完成的选择
        pendingCallback = callback
        cameraOutputUri = null
        // params may be null, in which case single selection and no accept filter apply.
        pendingMultiple = params?.mode == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE
        pendingAccept = params?.acceptTypes?.firstOrNull { !it.isNullOrBlank() }.orEmpty()
        // For example, "image/png" or no accept type at all counts as an image request, while
        // ".pdf" does not and goes straight to the picker without camera.
        val wantsImage = pendingAccept.isBlank() || pendingAccept.startsWith("image") || pendingAccept.contains("image/")
        // 仅图片或未限定类型时询问相机权限;其他上传不访问相机。
        if (!wantsImage) return launchChooser(allowCamera = false)
        return if (hasCameraPermission()) {
            launchChooser(allowCamera = true)
        } else {
            try {
                // Returns true at once; the permission result later continues through
                // cameraPermLauncher into launchChooser or the settings dialog.
                cameraPermLauncher.launch(Manifest.permission.CAMERA)
                true
            } catch (t: Throwable) {
                Log.e("AppBridge", "request CAMERA failed", t)
                launchChooser(allowCamera = false)
            }
        }
    }

    private fun hasCameraPermission(): Boolean =
        ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

    /** 相机被永久拒绝:引导去系统设置开启。 */
    private fun showCameraSettingsGuide() {
        try {
            AlertDialog.Builder(activity)
                .setTitle("无法使用拍照")
                .setMessage("拍照需要相机权限。请在「设置 → 应用 → 权限」中开启相机后重试;也可先从相册选择图片。")
                .setPositiveButton("去设置") { _, _ ->
                    try {
                        activity.startActivity(
                            Intent(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", activity.packageName, null)
                            )
                        )
                    } catch (t: Throwable) {
                        Log.e("AppBridge", "open app settings failed", t)
                    }
                    // 前往设置前主动完成原 input 回调;下次点击重新询问权限,避免 input 永远卡在 loading。
                    pendingCallback?.onReceiveValue(null)
                    pendingCallback = null
                }
                .setNegativeButton("从相册选择") { _, _ -> launchChooser(allowCamera = false) }
                // 系统返回/点外部关闭也要走相册兜底:弹窗取消不能让 pendingCallback 永远不回调,
                // 否则 <input type="file"> 永久卡 loading 态(与 launchChooser 失败的 null 兜底对称)。
                .setOnCancelListener { launchChooser(allowCamera = false) }
                .show()
        } catch (t: Throwable) {
            Log.e("AppBridge", "showCameraSettingsGuide failed", t)
            launchChooser(allowCamera = false)
        }
    }

    /** 打开系统选择器(相册 + 可选相机)。仅在相机权限已授予时才带上拍照入口。 */
    private fun launchChooser(allowCamera: Boolean): Boolean {
        val callback = pendingCallback ?: return false
        val accept = pendingAccept
        val wantsImage = accept.isBlank() || accept.startsWith("image") || accept.contains("image/")

        val pick = Intent(Intent.ACTION_GET_CONTENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = when {
                wantsImage -> "image/*"
                accept.contains("/") -> accept
                else -> "*/*"
            }
            putExtra(Intent.EXTRA_ALLOW_MULTIPLE, pendingMultiple)
        }

        val extra = mutableListOf<Intent>()
        // Permission is checked again here, so an allowCamera of true alone cannot add a camera
        // option.
        if (wantsImage && allowCamera && hasCameraPermission()) {
            // Stored before launch because the camera app writes to this URI and returns no data,
            // leaving deliver to read it from here.
            cameraOutputUri = createImageUri()
            cameraOutputUri?.let { out ->
                val capture = Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
                    putExtra(MediaStore.EXTRA_OUTPUT, out)
                    addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                }
                // 仅当本机确有相机应用才追加拍照入口,避免无相机时多出一个无效选项。
                if (capture.resolveActivity(activity.packageManager) != null) extra.add(capture)
            }
        }

        val chooser = Intent.createChooser(pick, "选择图片")
        if (extra.isNotEmpty()) chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extra.toTypedArray())
        return try {
            launcher.launch(chooser)
            true
        } catch (t: Throwable) {
            Log.e("AppBridge", "onShowFileChooser launch failed", t)
            pendingCallback = null
            callback.onReceiveValue(null) // 失败也要回 null,否则 JS 会一直 loading
            false
        }
    }

    private fun deliver(resultCode: Int, data: Intent?) {
        val callback = pendingCallback ?: return
        pendingCallback = null
        // RESULT_OK with clipData of three items yields three URIs, and a single pick uses data;
        // any other result code yields null, which the WebView treats as a cancelled selection.
        val results: Array<Uri>? = when {
            resultCode != Activity.RESULT_OK -> null
            data?.clipData != null -> Array(data.clipData!!.itemCount) { data.clipData!!.getItemAt(it).uri }
            data?.data != null -> arrayOf(data.data!!)
            else -> cameraOutputUri?.let { arrayOf(it) } // 拍照分支无回传 data,取目标 uri
        }
        callback.onReceiveValue(results)
        // Cleared after delivery so the next request does not reuse a previous photo's URI.
        cameraOutputUri = null
    }

    /** 拍照目标 uri:走应用的 fileprovider authority。 */
    private fun createImageUri(): Uri? {
        return try {
            // Only the path is prepared here; the camera app creates the file. The authority below
            // must match a FileProvider declared for this package, otherwise getUriForFile throws
            // and null is returned, dropping the camera entry.
            val dir = File(activity.externalCacheDir, "camera").apply { mkdirs() }
            val file = File(dir, "cap_${System.currentTimeMillis()}.jpg")
            FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", file)
        } catch (t: Throwable) {
            Log.e("AppBridge", "createImageUri failed", t)
            null
        }
    }

}
