/*
 * Hex, MD5, SHA-1, HMAC-SHA1 and Base64 helpers, used to sign requests and fingerprint keys.
 * String inputs become bytes through Kotlin's toByteArray, which is UTF-8, so the same text gives
 * the same digest on every device.
 */
package com.tencent.tddiag.util

import android.util.Base64
import java.io.File
import java.security.MessageDigest
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object AlgorithmUtil {

    /**
     * Lower-case hex, two digits a byte.
     */
    @JvmStatic
    fun toHexString(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }

    @JvmStatic
    fun getMd5(data: String): ByteArray = getMd5(data.toByteArray())

    fun getMd5(data: ByteArray): ByteArray = MessageDigest.getInstance("MD5").digest(data)

    fun getMd5(file: File): ByteArray {
        val digest = MessageDigest.getInstance("MD5")
        // Only bytesRead bytes of each buffer are fed in, so a short last block adds no stale
        // bytes, and the file is never read into memory whole.
        file.forEachBlock { buffer, bytesRead -> digest.update(buffer, 0, bytesRead) }
        return digest.digest()
    }

    fun getSha1(data: String): ByteArray = MessageDigest.getInstance("SHA-1").digest(data.toByteArray())

    fun getHmacSha1(data: String, key: String): ByteArray {
        val mac = Mac.getInstance("HmacSHA1")
        mac.init(SecretKeySpec(key.toByteArray(), "HmacSHA1"))
        return mac.doFinal(data.toByteArray())
    }

    /**
     * NO_WRAP keeps the result on one line, with no line breaks.
     */
    fun toBase64(data: ByteArray): String = Base64.encodeToString(data, Base64.NO_WRAP)
}
