/*
 * Opens a pak container by walking a fixed big-endian layout: magic, version, 12-byte nonce,
 * ciphertext length, ciphertext, signature length, 256-byte signature and 32-byte plaintext hash,
 * with no trailing bytes allowed. The RSA-PSS signature over the ciphertext is checked before any
 * AES-GCM decryption. The decrypted bytes are returned only if their SHA-256 equals the stored
 * hash. Format and check failures raise IllegalArgumentException, and any cipher failure is
 * wrapped in IllegalStateException.
 */
package com.teldenex.crypto

import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PublicKey
import java.security.spec.X509EncodedKeySpec

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * 解 pak 容器，返回明文 bytes。
 *
 * @param pak        完整 pak 文件
 * @param aesKey     AES-256 密钥
 * @param rsaPublicKeyPem  RSA 公钥 PEM 字符串
 * @throws IllegalArgumentException 格式错误 / 验签失败 / SHA 不匹配
 * @throws IllegalStateException 解密失败
 */
object PakDecoder {
    private val MAGIC = "APAK".toByteArray(Charsets.US_ASCII)
    private const val VERSION: Byte = 0x01
    private const val NONCE_LEN = 12
    private const val SHA_LEN   = 32
    /**
     * An RSA signature is as long as the key modulus, so 256 bytes corresponds to a 2048-bit key.
     */
    private const val SIG_LEN   = 256
    private const val TAG_LEN   = 16  // 已包含在 AES-GCM ciphertext 末尾

    fun decode(pak: ByteArray, aesKey: ByteArray, rsaPublicKeyPem: String): ByteArray {
        require(aesKey.size == 32) { "AES key 必须 32 字节" }
        // 最小总长 = magic(4)+version(1)+nonce(12)+cipherLen(4)+sigLen(2)+sig(256)+sha(32) = 311
        require(pak.size >= 311) { "pak 文件长度不足" }

        var offset = 0

        // 1. magic
        val magic = pak.copyOfRange(offset, offset + MAGIC.size); offset += MAGIC.size
        require(magic.contentEquals(MAGIC)) { "magic 不匹配" }

        // 2. version
        val version = pak[offset]; offset += 1
        require(version == VERSION) { "pak 容器版本不支持: $version" }

        // 3. nonce
        val nonce = pak.copyOfRange(offset, offset + NONCE_LEN); offset += NONCE_LEN

        // 4. cipherLen
        val cipherLen = readUInt32BE(pak, offset); offset += 4

        // 5. ciphertext
        require(offset + cipherLen <= pak.size) { "pak 截断：ciphertext" }
        // The ciphertext starts at offset 21. With cipherLen 1000 it spans 21..1020, the signature
        // length sits at 1021, the signature at 1023..1278 and the hash at 1279..1310, so the pak
        // must be exactly 1311 bytes.
        val ciphertext = pak.sliceArray(offset until offset + cipherLen); offset += cipherLen

        // 6. sigLen
        val sigLen = readUInt16BE(pak, offset); offset += 2
        require(sigLen == SIG_LEN) { "签名长度异常: $sigLen" }

        // 7. sig
        val sig = pak.copyOfRange(offset, offset + sigLen); offset += sigLen

        // 8. sha
        val innerSha = pak.copyOfRange(offset, offset + SHA_LEN); offset += SHA_LEN

        // The 311 fixed bytes plus the ciphertext length must equal the file size exactly.
        require(offset == pak.size) {
            "pak 有尾随数据: ${pak.size - offset} 字节"
        }

        // 先验签 ciphertext，再决定是否解密
        val pubKey = loadRsaPublicKey(rsaPublicKeyPem)
        val sigEngine = java.security.Signature.getInstance("SHA256withRSA/PSS").apply {
            val pss = java.security.spec.PSSParameterSpec(
                "SHA-256", "MGF1",
                java.security.spec.MGF1ParameterSpec.SHA256, 32, 1
            )
            // Uses MGF1 with SHA-256, salt length 32 and trailer field 1. The signer must use the
            // same parameters or verify returns false. Parameters are set before initVerify, and
            // the data is fed in afterwards.
            setParameter(pss)
            initVerify(pubKey)
            update(ciphertext)
        }
        require(sigEngine.verify(sig)) { "RSA-PSS 验签失败" }

        // 验签通过，AES-GCM 解密
        val zipBytes = try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            val keySpec = SecretKeySpec(aesKey, "AES")
            // The tag length is given in bits, here 128. doFinal checks the 16-byte tag at the end
            // of the ciphertext and throws if the key, nonce or data disagree.
            cipher.init(Cipher.DECRYPT_MODE, keySpec, GCMParameterSpec(TAG_LEN * 8, nonce))
            cipher.doFinal(ciphertext)
        } catch (e: Exception) {
            throw IllegalStateException("AES-GCM 解密失败: ${e.message}", e)
        }

        // 校验明文 SHA
        val actualSha = MessageDigest.getInstance("SHA-256").digest(zipBytes)
        require(actualSha.contentEquals(innerSha)) { "SHA-256 不匹配（明文被篡改）" }

        return zipBytes
    }

    /**
     * Strips the PEM header, footer and all whitespace, then Base64-decodes the rest as an X.509
     * SubjectPublicKeyInfo.
     */
    private fun loadRsaPublicKey(pem: String): PublicKey {
        val cleaned = pem
            .replace("-----BEGIN PUBLIC KEY-----", "")
            .replace("-----END PUBLIC KEY-----", "")
            .replace("\\s".toRegex(), "")
        val der = java.util.Base64.getDecoder().decode(cleaned)
        return KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(der))
    }

    private fun readUInt32BE(d: ByteArray, off: Int): Int =
        ((d[off].toInt() and 0xFF) shl 24) or ((d[off + 1].toInt() and 0xFF) shl 16) or
            ((d[off + 2].toInt() and 0xFF) shl 8) or (d[off + 3].toInt() and 0xFF)

    private fun readUInt16BE(d: ByteArray, off: Int): Int =
        ((d[off].toInt() and 0xFF) shl 8) or (d[off + 1].toInt() and 0xFF)
}
