/*
 * Exercises RateLimiter and FuseLimiter with Robolectric's application context. A limiter built
 * with the same name and settings sees the state an earlier instance stored, which the tests check
 * by creating fresh instances.
 */
package com.tencent.tddiag.proguard

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class LimiterTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun rateLimiterRefillsOnePermitPerShareOfThePeriod() {
        // Two permits per 1000 ms. After 600 ms, more than the 500 ms share of one permit but less
        // than the 1000 ms for two, exactly one permit is expected back.
        val limiter = RateLimiter(context, "refill", 2, 1000, TimeUnit.MILLISECONDS)
        assertTrue(limiter.tryAcquire())
        assertTrue(limiter.tryAcquire())
        assertFalse(limiter.tryAcquire())
        Thread.sleep(600)
        assertTrue(limiter.tryAcquire())
        assertFalse(limiter.tryAcquire())
    }

    @Test
    fun rateLimiterForceGoesIntoDebtAndIsRestoredOnlyUnderTheSameSign() {
        val limiter = RateLimiter(context, "force", 1, 1, TimeUnit.HOURS)
        // Forcing 3 permits out of a bucket of 1 leaves a debt of 2. A fresh instance with the
        // same name, limit and period still sees that debt and refuses.
        assertTrue(limiter.tryAcquire(3, force = true))
        assertFalse(RateLimiter(context, "force", 1, 1, TimeUnit.HOURS).tryAcquire())
        // another limit is another sign: the stored debt is dropped and the period starts full
        assertTrue(RateLimiter(context, "force", 2, 1, TimeUnit.HOURS).tryAcquire(2))
    }

    @Test
    fun fuseCountsEventsInItsWindowAndResets() {
        val fuse = FuseLimiter(context, "fuse", 2, 1, TimeUnit.HOURS)
        fuse.record(false)
        fuse.record(false)
        // A second instance with the same settings reads the 2 stored events, while one with limit
        // 3 reads 0, so a changed limit starts counting afresh.
        assertEquals(2, FuseLimiter(context, "fuse", 2, 1, TimeUnit.HOURS).events)
        assertEquals(0, FuseLimiter(context, "fuse", 3, 1, TimeUnit.HOURS).events)
        // Two hours past now lies beyond the one-hour window, so the count drops to 0.
        fuse.expireWindow(System.currentTimeMillis() + TimeUnit.HOURS.toMillis(2))
        assertEquals(0, fuse.events)
        fuse.record(false)
        fuse.record(true)
        // After one false and one true record, a fresh instance reads 0, whereas two false records
        // earlier read back as 2.
        assertEquals(0, FuseLimiter(context, "fuse", 2, 1, TimeUnit.HOURS).events)
    }
}
