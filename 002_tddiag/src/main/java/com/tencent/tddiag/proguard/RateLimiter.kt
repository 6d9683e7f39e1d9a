/*
 * A token-bucket limiter that grants up to limit permits per period and refills them gradually.
 * After each grant it saves the permit count and refill time to SharedPreferences.
 */
package com.tencent.tddiag.proguard

import android.content.Context

import com.tencent.tddiag.util.LogUtil

import java.util.concurrent.TimeUnit

/**
 * 频率控制模块
 */
internal class RateLimiter(
        context: Context,
        private val name: String,
        private val limit: Long,
        period: Long,
        timeUnit: TimeUnit
) {

    init {
        check(limit > 0) { "expect limit > 0, but $limit" }
        check(period > 0) { "expect period > 0, but $period" }
    }

    private val periodMillis = timeUnit.toMillis(period)
    /**
     * Milliseconds per permit, so a limit of 10 over 60,000 ms gives 6,000.
     */
    private val refillRate: Double = periodMillis.toDouble() / limit
    private val prefs = context.getSharedPreferences("tddiag_rate_limiter", Context.MODE_PRIVATE)

    private var permits = 0L
    private var lastRefillTime = 0L

    init {
        restore()
        LogUtil.d("tddiag.limit", "RateLimiter $name permits=$permits time=$lastRefillTime")
    }

    private fun refill(now: Long) {
        // A refill time in the future, or a whole elapsed period, restores the full limit, so the
        // zeroed initial state normally starts full.
        if (lastRefillTime > now || lastRefillTime + periodMillis <= now) {
            permits = limit
            lastRefillTime = now
            return
        }
        val add = ((now - lastRefillTime) / refillRate).toLong()
        permits = when {
            permits + add >= limit -> {
                lastRefillTime = now
                limit
            }
            add >= 1 -> {
                // Only the time worth of whole permits is used up. With 6,000 ms per permit and
                // 15,000 ms elapsed, add is 2 and the clock moves forward 12,000, keeping 3,000 ms
                // toward the next permit.
                lastRefillTime += (add * refillRate).toLong()
                permits + add
            }
            else -> permits
        }
    }

    /**
     * @return True if permit acquired or false if permit can not be acquired.
     */
    @Suppress("BooleanMethodIsAlwaysInverted")
    fun tryAcquire(permits: Long = 1, force: Boolean = false): Boolean {
        val now = System.currentTimeMillis()
        refill(now)
        // force grants permits even when too few remain, so the count can go negative and delay
        // later grants.
        if (force || this.permits >= permits) {
            this.permits -= permits
            prefs.edit()
                    .putString(name + "_sign", "$limit/$periodMillis")
                    .putLong(name + "_permits", this.permits)
                    .putLong(name + "_time", lastRefillTime)
                    .apply()
            return true
        }
        return false
    }

    private fun restore() {
        try {
            val same = ("$limit/$periodMillis"
                    == prefs.getString(name + "_sign", null))
            if (same) {
                // A stored count is capped at limit.
                permits = minOf(prefs.getLong(name + "_permits", 0), limit)
                lastRefillTime = prefs.getLong(name + "_time", 0)
                return
            }
        } catch (e: ClassCastException) {
        }
        permits = 0
        lastRefillTime = 0
    }
}
