/*
 * Counts events that arrive within a cool-down of each other and stores the count in
 * SharedPreferences so it survives restarts. The window slides because each event moves the
 * reference time: under a 10-minute cool-down, events 5 minutes apart keep adding, while a
 * 13-minute gap resets the count to 1.
 */
package com.tencent.tddiag.proguard

import android.content.Context

import com.tencent.tddiag.util.LogUtil

import java.util.concurrent.TimeUnit

/**
 * 熔断器模块
 */
internal class FuseLimiter(
        context: Context,
        private val name: String,
        val bottomLine: Int,
        coolDown: Long,
        timeUnit: TimeUnit
) {

    init {
        check(bottomLine > 0) { "expect bottomLine > 0, but $bottomLine" }
        check(coolDown > 0L) { "expect coolDown > 0, but $coolDown" }
    }

    private val coolDownMillis = timeUnit.toMillis(coolDown)
    private val prefs = context.getSharedPreferences("tddiag_fuse_limiter", Context.MODE_PRIVATE)

    var events = 0
    private var lastEventTime = 0L

    /**
     * This init must follow the prefs and coolDownMillis initializers, because Kotlin runs them in
     * declaration order and restore reads both.
     */
    init {
        restore()
        LogUtil.d("tddiag.limit", "FuseLimiter $name events=$events time=$lastEventTime")
    }

    fun expireWindow(now: Long) {
        val end = lastEventTime + coolDownMillis
        // A reference time in the future, as after a clock change, also resets the window.
        if (lastEventTime > now || end <= now) {
            events = 0
            lastEventTime = now
        }
    }

    fun record(reset: Boolean) {
        if (reset) {
            if (events != 0) {
                events = 0
                lastEventTime = System.currentTimeMillis()
            } else {
                // Resetting a count that is already zero skips the write.
                return
            }
        } else {
            val now = System.currentTimeMillis()
            if (events > 0) {
                expireWindow(now)
            }
            events++
            lastEventTime = now
        }

        prefs.edit()
                .putString(name + "_sign", "$bottomLine/$coolDownMillis")
                .putInt(name + "_events", events)
                .putLong(name + "_time", lastEventTime)
                .apply()
    }

    private fun restore() {
        try {
            // The sign ties the stored state to this bottom line and cool-down, so a changed
            // setting or a value of the wrong type starts from zero.
            val same = ("$bottomLine/$coolDownMillis"
                    == prefs.getString(name + "_sign", null))
            if (same) {
                events = prefs.getInt(name + "_events", 0)
                lastEventTime = prefs.getLong(name + "_time", 0)
                return
            }
        } catch (e: ClassCastException) {
        }
        events = 0
        lastEventTime = 0
    }
}
