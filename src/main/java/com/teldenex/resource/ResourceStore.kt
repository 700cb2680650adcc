/*
 * Keeps the H5 resources under an h5 folder in the app's files directory. It gives the locations
 * of the pak, its replacement, the unpacked tree and an installed-version marker. It also reads
 * resources, preferring the unpacked tree over bundled assets, and hashes the current pak.
 */
package com.teldenex.resource

import android.content.Context
import com.teldenex.App
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.security.MessageDigest

/**
 * H5 资源存储
 * - filesDir/h5/app.pak            —— 当前 pak
 * - filesDir/h5/app.pak.new        —— 新 pak
 * - filesDir/h5/current/           —— 解包目录
 * - filesDir/h5/.installed-version —— 已安装的版本号
 */
object ResourceStore {
    /**
     * Created on first access and then reused. currentDir also recreates its folder on every
     * access if it is missing.
     */
    private val rootDir: File by lazy {
        File(App.instance.filesDir, "h5").also { if (!it.exists()) it.mkdirs() }
    }

    val pakFile: File get() = File(rootDir, "app.pak")
    val pakNewFile: File get() = File(rootDir, "app.pak.new")
    val currentDir: File get() = File(rootDir, "current").also { if (!it.exists()) it.mkdirs() }
    val installedVersionFile: File get() = File(rootDir, ".installed-version")

    fun installedPakVersion(): String =
        if (installedVersionFile.exists()) installedVersionFile.readText().trim() else ""

    fun writeInstalledVersion(v: String) { installedVersionFile.writeText(v) }

    /** 读 H5 资源：优先 current 目录，否则 assets/h5-fallback */
    fun read(context: Context, path: String): ByteArray {
        val base = currentDir.canonicalFile
        val cached = File(base, path).canonicalFile
        // Canonical paths resolve .. segments and links, so a path that lands outside current, or
        // on current itself, is refused.
        if (!cached.path.startsWith(base.path + File.separator)) throw FileNotFoundException(path)
        if (cached.exists() && cached.isFile) return cached.readBytes()
        return context.assets.open("h5-fallback/$path").use { it.readBytes() }
    }

    /** 计算当前 pak 文件 SHA-256 */
    fun currentPakHash(): String {
        if (!pakFile.exists()) return ""
        val md = MessageDigest.getInstance("SHA-256")
        FileInputStream(pakFile).use { ins ->
            val buf = ByteArray(4096)
            while (true) {
                val n = ins.read(buf)
                if (n == -1) break
                md.update(buf, 0, n)
            }
        }
        // Produces lowercase hex with two digits per byte, 64 characters in all. An empty string
        // means no pak exists.
        return md.digest().joinToString("") { "%02x".format(it) }
    }
}
