package com.tencent.tddiag.util

import android.content.Context
import android.net.ConnectivityManager
import com.google.gson.Gson
import com.tencent.tddiag.proguard.DiagnoseCore
import com.tencent.tddiag.proguard.RetryInterceptor
import java.io.IOException
import java.security.SecureRandom
import java.util.concurrent.atomic.AtomicLong
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

object RequestUtil {

    private val gson = Gson()
    private val random = SecureRandom()
    /**
     * Seeded with the current milliseconds, so a new run usually numbers above an earlier run.
     */
    private val sequence = AtomicLong(System.currentTimeMillis())

    /**
     * Seconds to add to the device clock to get the server's.
     */
    @Volatile
    private var serverTimeOffset = 0L

    @JvmStatic
    fun cutTo(str: String, maxLength: Int): String =
        if (str.length > maxLength) str.substring(0, maxLength) else str

    fun toJson(obj: Any): String = gson.toJson(obj)

    fun <T> fromJson(json: String, clazz: Class<T>): T = gson.fromJson(json, clazz)

    fun generateSequence(): Long = sequence.incrementAndGet()

    /**
     * The server's time in seconds.
     */
    fun getServerTime(): Long = System.currentTimeMillis() / 1000 + serverTimeOffset

    fun setServerTime(serverTime: Long) {
        // Example: the server says 1000 and the device clock reads 990 s. The offset is then 10,
        // and getServerTime adds it back.
        serverTimeOffset = serverTime - System.currentTimeMillis() / 1000
    }

    /**
     * Headers that sign one request: app id, time, nonce, and the HMAC-SHA1 of the three with the
     * body under the app key.
     */
    fun generateSignature(appId: String, appKey: String, body: String): Map<String, String> {
        val time = getServerTime().toString()
        // The nonce lies in 0 to Int.MAX_VALUE - 1 and is never negative.
        val nonce = random.nextInt(Int.MAX_VALUE).toString()
        // The fields are joined with no separator in this order, and the server must join them the
        // same way. The result is 40 lower-case hex characters.
        val signature = AlgorithmUtil.toHexString(AlgorithmUtil.getHmacSha1("$appId$time$nonce$body", appKey))
        return mapOf(
            "X-Tddiag-Appid" to appId,
            "X-Tddiag-Time" to time,
            "X-Tddiag-Nonce" to nonce,
            "X-Tddiag-Signature" to signature
        )
    }

    /**
     * Posts the JSON body to the configured server URL joined with path and returns the answer's
     * body; a failed call or a status other than 2xx is an IOException.
     */
    fun postRequest(path: String, headers: Map<String, String>, body: String, retries: Int = 0): String {
        // Throws if init has not run. trimEnd leaves exactly one slash before path, whether or not
        // serverUrl ends in '/'.
        val url = DiagnoseCore.config!!.serverUrl.trimEnd('/') + "/" + path
        val builder = Request.Builder().url(url)
            .post(RequestBody.create(MediaType.get("application/json; charset=utf-8"), body))
        headers.forEach { (name, value) -> builder.header(name, value) }
        // A new client on each call, so every request gets its own retry count.
        val client = OkHttpClient.Builder().addInterceptor(RetryInterceptor(retries)).build()
        client.newCall(builder.build()).execute().use {
            val rsp = it.body()?.string()
            // A success status with no body is also an error.
            if (!it.isSuccessful || rsp == null) {
                throw IOException("post $path error code=${it.code()} rsp=$rsp")
            }
            return rsp
        }
    }

    /**
     * activeNetworkInfo is null when there is no network, which gives false.
     */
    fun isNetworkConnected(context: Context): Boolean =
        connectivity(context).activeNetworkInfo?.isConnected == true

    fun isNetworkMetered(context: Context): Boolean = connectivity(context).isActiveNetworkMetered

    private fun connectivity(context: Context) =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
}
