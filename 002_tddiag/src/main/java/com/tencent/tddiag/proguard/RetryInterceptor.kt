/*
 * Retries a request after an IOException, sleeping 5 seconds times the retry number before each
 * new attempt, and rethrows the last failure.
 */
package com.tencent.tddiag.proguard

import com.tencent.tddiag.util.LogUtil

import java.io.IOException

import okhttp3.Interceptor
import okhttp3.Response

internal class RetryInterceptor(private val maxRetries: Int) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        // The count belongs to this request, so each request through the client starts at 0.
        var retryCount = 0
        val request = chain.request()
        var lastException: IOException
        while (true) {
            if (retryCount > 0) {
                val delay = retryCount * 5000L
                LogUtil.i("tddiag.retry", "retry $retryCount for ${request.url()} in ${delay}ms")
                Thread.sleep(delay)
            }
            try {
                return chain.proceed(request)
            } catch (e: IOException) {
                lastException = e
                retryCount++
                if (retryCount >= maxRetries) {
                    break
                }
            }
        }
        throw lastException
    }
}
