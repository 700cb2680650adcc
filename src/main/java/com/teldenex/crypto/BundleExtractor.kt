/*
 * Unpacks a bundle byte array into a directory. After checking an 8-byte magic, it reads a
 * big-endian file count. For each entry it then reads a 16-bit path length, a UTF-8 path, a 32-bit
 * content length and the content, and writes that entry under the target directory.
 */
package com.teldenex.crypto

import java.io.File

/**
 * 解开 bundle 还原为多个文件。
 */
object BundleExtractor {
    /**
     * Six ASCII letters followed by the bytes 0x01 and 0x00 make eight bytes, so the file count
     * starts at offset 8.
     */
    private val MAGIC = "APBNDL".toByteArray(Charsets.US_ASCII) + byteArrayOf(0x01, 0x00)

    private fun readUInt32BE(d: ByteArray, off: Int): Int =
        ((d[off].toInt() and 0xFF) shl 24) or ((d[off + 1].toInt() and 0xFF) shl 16) or
            ((d[off + 2].toInt() and 0xFF) shl 8) or (d[off + 3].toInt() and 0xFF)

    private fun readUInt16BE(d: ByteArray, off: Int): Int =
        ((d[off].toInt() and 0xFF) shl 8) or (d[off + 1].toInt() and 0xFF)

    fun extractTo(bundle: ByteArray, destDir: File): Int {
        require(bundle.size > MAGIC.size + 4) { "bundle 太小" }
        require(bundle.copyOfRange(0, MAGIC.size).contentEquals(MAGIC)) {
            "bundle magic 不匹配，期望 APBNDL\\x01\\x00 实际 ${String(bundle.copyOfRange(0, MAGIC.size), Charsets.US_ASCII)}"
        }

        // 清空 + 准备目录
        if (destDir.exists()) destDir.deleteRecursively()
        // The target is wiped before any entry is parsed, so a bundle rejected partway leaves
        // behind only the entries written before the failure.
        destDir.mkdirs()

        var offset = MAGIC.size
        val fileCount = readUInt32BE(bundle, offset)
        offset += 4

        for (i in 0 until fileCount) {
            val pathLen = readUInt16BE(bundle, offset); offset += 2
            val path = String(bundle, offset, pathLen, Charsets.UTF_8); offset += pathLen
            val contentLen = readUInt32BE(bundle, offset); offset += 4
            require(offset + contentLen <= bundle.size) { "bundle 截断：$path" }
            val content = bundle.sliceArray(offset until offset + contentLen); offset += contentLen

            // 路径安全：拒绝 .. 穿越和绝对路径
            require(!path.contains("..") && !path.startsWith("/")) { "拒绝路径: $path" }
            val outFile = File(destDir, path)
            outFile.parentFile?.mkdirs()
            outFile.writeBytes(content)
        }
        return fileCount
    }
}
