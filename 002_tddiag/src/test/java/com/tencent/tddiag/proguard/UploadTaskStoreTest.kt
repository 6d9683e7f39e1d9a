/*
 * Tests loadTasks, and UploadTask's canRetry and shouldCheckLimit, with tasks stored as JSON in
 * the tddiag_upload_task SharedPreferences. The first test expects these entries to be dropped:
 * one stored under a key other than its taskKey, one without clientInfo, one with spent retries,
 * and the type 2 one. It also expects at most five tasks kept, pull tasks and important labels
 * first, and an unparsable entry left in place.
 */
package com.tencent.tddiag.proguard

import android.content.Context
import com.tencent.tddiag.protocol.ClientInfo
import com.tencent.tddiag.upload.UploadTask
import com.tencent.tddiag.util.RequestUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class UploadTaskStoreTest {
    private val context = RuntimeEnvironment.getApplication()

    private fun task(key: String, type: Int, label: String? = null, retries: Int = 0) = UploadTask().apply {
        taskKey = key
        uploadType = type
        this.label = label
        retryCount = retries
        // Tasks get an empty ClientInfo because loadTasks is expected to drop one without it, as
        // the noClient entry shows.
        clientInfo = ClientInfo()
    }

    @Test
    fun loadTasksDropsBrokenAndSpentTasksAndKeepsTheFiveFirstByPriority() {
        val prefs = context.getSharedPreferences("tddiag_upload_task", Context.MODE_PRIVATE).edit()
        val tasks = listOf(
            task("p1", 1), task("p2", 1), task("a1", 3, "crash"), task("a2", 3, "crash"),
            task("n1", 3, "other"), task("n2", 3, "other"), task("k1", 2), task("spent", 1, retries = 3)
        )
        // Each task is stored under its own taskKey, the key loadTasks compares it with.
        tasks.forEach { prefs.putString(it.taskKey, RequestUtil.toJson(it)) }
        // Stored under moved while its taskKey is elsewhere, a mismatch the test expects to be
        // dropped under the stored key.
        prefs.putString("moved", RequestUtil.toJson(task("elsewhere", 1)))
        prefs.putString("noClient", RequestUtil.toJson(task("noClient", 1).apply { clientInfo = null }))
        prefs.putString("broken", "{")
        prefs.commit()

        val result = loadTasks(context, setOf("crash"))

        assertEquals(setOf("p1", "p2", "a1", "a2"), result.tasks.take(4).map { it.taskKey }.toSet())
        // The fifth slot goes to n1 or n2 with no fixed order between them, so only the first
        // letter is checked.
        assertEquals("n", result.tasks[4].taskKey!!.substring(0, 1))
        assertEquals(5, result.tasks.size)
        // The dropped keys are moved, noClient, spent, k1 and whichever of n1 and n2 lost the
        // fifth slot. Subtracting both n keys hides which one it was, and the size check of 5 then
        // confirms exactly one was dropped.
        assertEquals(setOf("moved", "noClient", "spent", "k1"), result.droppedKeys.toSet() - setOf("n1", "n2"))
        assertEquals(5, result.droppedKeys.size)
        val left = context.getSharedPreferences("tddiag_upload_task", Context.MODE_PRIVATE).all.keys
        // Dropped keys are removed from storage, but the broken "{" entry stays, since it was
        // neither loaded nor dropped.
        assertEquals(result.tasks.map { it.taskKey }.toSet() + "broken", left)
    }

    @Test
    fun onlyNetworkAndStorageFailuresRetryAndOnlyThreeTimes() {
        val t = task("t", 2)
        // Per the test name, only network and storage failures may retry: reasons 1 and 4 pass, 5
        // does not.
        assertTrue(t.canRetry(1))
        assertTrue(t.canRetry(4))
        assertFalse(t.canRetry(5))
        // A retryCount of 3 ends retries even for a reason that would otherwise pass.
        t.retryCount = 3
        assertFalse(t.canRetry(1))
        t.retryCount = 0
        // disableAsyncRetry refuses retries even for reason 4, with retryCount back at 0.
        t.disableAsyncRetry = true
        assertFalse(t.canRetry(4))
    }

    @Test
    fun pullTasksAndImportantLabelsPassTheLimits() {
        val important = setOf("crash")
        // Type 1 tasks skip the limits whatever their label, and type 3 tasks skip them only with
        // an important label. Type 2 is checked even when labeled crash.
        assertFalse(task("p", 1).shouldCheckLimit(important))
        assertFalse(task("a", 3, "crash").shouldCheckLimit(important))
        assertTrue(task("b", 3, "other").shouldCheckLimit(important))
        assertTrue(task("c", 2, "crash").shouldCheckLimit(important))
    }
}
