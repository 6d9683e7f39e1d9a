/*
 * Tests uploads made through DiagnoseCore.uploadLog: a zip of a time range and extra files, large
 * zips sent in parts that resume after a stop, the failure reasons given to the listener, and the
 * count, traffic and failure limits. Results are read from the listener's calls through upload,
 * the server's printed lines, the zips in storage and the stored tasks. For a new start a test
 * calls startServer and startLibrary again, and the library takes up any stored task by itself.
 */
package com.tencent.tddiag

import android.util.Log
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.zip.ZipFile
import kotlin.concurrent.thread
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class UploadJobTest : DiagnoseTestBase() {

    /**
     * Opens the uploaded zip by its object key under storage and maps each entry name to its
     * bytes.
     */
    private fun entries(task: com.tencent.tddiag.upload.UploadTask): Map<String, ByteArray> =
        ZipFile(File(storage, task.objectKey!!)).use { zip ->
            zip.entries().toList().associate { it.name to zip.getInputStream(it).readBytes() }
        }

    @Test
    fun aRangeGoesUpAsOneZipOfItsFilesAndTheTaskIsForgotten() {
        startServer()
        startLibrary()
        logger.log("T", Log.INFO, "written before the upload", null)
        // A file from five hours ago lies outside the default range, so it must stay out of the
        // zip.
        File(tmp.root, "log/app_${hour(now - 5 * 3600)}.xlog").writeText("out of range")
        val extra = File(tmp.root, "extra.txt").apply { writeText("extra") }
        val pick = task(2) { extraPathList = listOf(extra.path) }

        // The listener gets only start and success, both on the main thread.
        assertEquals(listOf("start", "success"), upload(pick))
        assertFalse(pick.events.offMain)
        val files = entries(pick)
        // The zip holds this hour's file and the extra path, but not the older hour.
        assertEquals(setOf("app_${hour(now)}.xlog", "extra.txt"), files.keys)
        assertTrue(String(files["app_${hour(now)}.xlog"]!!).contains("written before the upload"))
        assertTrue(pick.url!!.startsWith(server.url() + "cos/app1/TDOSLog_"))
        assertTrue(lines.any { it.startsWith("UpdateLogUploadStatus START type=2") })
        assertTrue(lines.any { it.startsWith("UpdateLogUploadStatus SUCCESS type=2") && it.contains("cos_url=" + pick.url) })
        // The local zip is deleted after success.
        assertFalse(File(pick.zipName!!).exists())

        // A type 3 task with a label, whose summary reaches the server in the status line.
        val auto = task(3) { label = "crash"; summary = "it crashed" }
        assertEquals(listOf("start", "success"), upload(auto))
        assertTrue(lines.any { it.startsWith("UpdateLogUploadStatus SUCCESS type=3") && it.contains("\"summary\":\"it crashed\"") })
        await { storedTasks().isEmpty() }
    }

    /** The stand-in goes away once it has the first part, as if the app had stopped there. */
    private fun stopAfterPartOne(big: File): com.tencent.tddiag.upload.UploadTask {
        // When the request for part one arrives, the server is stopped on another thread while the
        // handler waits 300 ms.
        startServer { if (it.contains("partNumber=1&")) { thread { server.stop() }; Thread.sleep(300) } }
        startLibrary()
        val task = task(2) { extraPathList = listOf(big.path) }
        // The zip goes up in two parts. Progress is 0, then 50 after part one, and failure 4
        // follows once the server is gone.
        assertEquals(listOf("start", "progress 0", "progress 50", "failure 4"), upload(task))
        return task
    }

    @Test
    fun aLargeZipGoesUpInPartsAndResumesWhereItStopped() {
        // 11 shl 20 is 11,534,336 random bytes, which do not shrink in the zip.
        val big = File(tmp.root, "big.bin").apply { writeBytes(Random.nextBytes(11 shl 20)) }
        val task = stopAfterPartOne(big)
        val stored = storedTasks().values.single() as String
        // The stored task keeps the upload id and the quoted etag of part one.
        assertTrue(stored.contains("\"uploadId\"") && stored.contains("\"etagList\":[\"\\\""))

        lines.clear()
        startServer()
        startLibrary()
        await { lines.any { it.startsWith("UpdateLogUploadStatus SUCCESS") } }
        // On resume the library lists the parts the server holds, finds one, and sends only part
        // two.
        assertEquals(1, lines.count { it.startsWith("GET") && it.endsWith("-> 1 parts -> 200 (0 bytes)") })
        assertEquals(listOf("partNumber=2"), lines.filter { it.contains("partNumber=") }.map { Regex("partNumber=\\d").find(it)!!.value })
        val resumed = File(storage, File(task.objectKey!!).name)
        // The joined parts unzip to the original bytes.
        ZipFile(resumed).use { zip -> assertTrue(zip.getInputStream(zip.getEntry("big.bin")).readBytes().contentEquals(big.readBytes())) }
        await { storedTasks().isEmpty() }
    }

    @Test
    fun aStoppedUploadWhoseZipIsLostIsPackedAgainAndSentWhole() {
        val task = stopAfterPartOne(File(tmp.root, "big.bin").apply { writeBytes(Random.nextBytes(11 shl 20)) })
        // With the local zip deleted, the stored upload cannot resume.
        assertTrue(File(task.zipName!!).delete())
        lines.clear()
        startServer()
        startLibrary()
        await { storedTasks().isEmpty() }
        assertTrue(lines.any { it.startsWith("UpdateLogUploadStatus SUCCESS") })
        // Both parts go up again.
        assertEquals(listOf("partNumber=1", "partNumber=2"), lines.filter { it.contains("partNumber=") }.map { Regex("partNumber=\\d").find(it)!!.value })
    }

    @Test
    fun failuresEndWithTheirReason() {
        // Sets an auto_log_limit of 0 for crash. The crash upload below starts, then fails with -2
        // after a server reply of 1000.
        startServer("""{"auto_log_limit": {"crash": 0}}""")
        startLibrary()
        logger.log("T", Log.INFO, "a line", null)

        // A range nine to ten days old has no files, so it fails with 1 without a start, and the
        // server gets reason_type 1.
        assertEquals(listOf("failure 1"), upload(task(2, now - 10 * 86400, now - 9 * 86400) { disableAsyncRetry = true }))
        assertTrue(lines.any { it.startsWith("UpdateLogUploadStatus FAILED type=2") && it.contains("reason_type=1") })

        assertEquals(listOf("start", "failure -2"), upload(task(3) { label = "crash" }))
        assertTrue(lines.any { it.contains("-> 1000") })

        // Two pull tasks share id 9. The second is refused with -1 while the first runs, and the
        // first still completes.
        val first = task(1) { taskId = 9 }
        val second = task(1) { taskId = 9 }
        com.tencent.tddiag.proguard.DiagnoseCore.uploadLog(first, false)
        assertEquals(listOf("failure -1"), upload(second))
        await { first.events.ended }
        assertEquals(listOf("start", "success"), first.events.calls)

        // A changed key makes the server refuse the signature. The task fails with 1 and stays
        // stored for a later try.
        commands.writeText(commands.readText().replace("key1", "another key"))
        assertEquals(listOf("start", "failure 1"), upload(task(2)))
        assertTrue(lines.any { it == "UpdateLogUploadStatus refused: bad signature" })
        assertEquals(1, storedTasks().size)
    }

    @Test
    fun aTaskThatMetAServerDownIsResumedAtTheNextStart() {
        // The server is stopped before the start, so the upload meets a server that is down.
        val down = startServer().url()
        server.stop()
        startLibrary(down)
        logger.log("T", Log.INFO, "a line", null)
        assertEquals(listOf("start", "failure 1"), upload(task(2)))
        // The failed task is kept with a retryCount of 0.
        assertTrue((storedTasks().values.single() as String).contains("\"retryCount\":0"))

        startServer()
        startLibrary()
        await { storedTasks().isEmpty() }
        assertTrue(lines.any { it.startsWith("UpdateLogUploadStatus SUCCESS type=2") })
        // After the resumed upload, this hour's file holds an event 515 report with status 1 and
        // extra3 1.
        await { logger.flushLog(); File(tmp.root, "log/app_${hour(now)}.xlog").readText().contains(Regex("event=515 \\{status=1,.*extra3=1,")) }
    }

    @Test
    fun countAndTrafficLimitsRefuse() {
        startServer()
        // At most one upload an hour. The first old range fails with 1 because it has no files,
        // the second is refused with 3, and a type 1 pull is not held back by the count.
        startLibrary { countLimit = Pair(1L, 3_600_000L) }
        val old = { task(2, now - 10 * 86400, now - 9 * 86400) }
        assertEquals(listOf("failure 1"), upload(old()))
        assertEquals(listOf("failure 3"), upload(old()))
        assertEquals(listOf("failure 1"), upload(old().apply { uploadType = 1 }))

        // The quota is 1 GiB unmetered and 1 byte metered, and this upload fails with 5.
        startLibrary { trafficQuota = Pair(1L shl 30, 1L) }
        logger.log("T", Log.INFO, "a line", null)
        assertEquals(listOf("failure 5"), upload(task(2)))
    }

    @Test
    fun tenFailuresInSixHoursTripTheFuseButNotForPullsAndImportantLabels() {
        startServer()
        startLibrary { importantLabels = setOf("crash") }
        val old = { setup: com.tencent.tddiag.upload.UploadTask.() -> Unit -> task(2, now - 10 * 86400, now - 9 * 86400, setup) }
        // After ten failures with 1, the eleventh type 2 task and a type 3 with an unlisted label
        // are refused with 2. A pull and the important crash label still get through to failure 1.
        repeat(10) { assertEquals(listOf("failure 1"), upload(old {})) }
        assertEquals(listOf("failure 2"), upload(old {}))
        assertEquals(listOf("failure 2"), upload(old { uploadType = 3; label = "other" }))
        assertEquals(listOf("failure 1"), upload(old { uploadType = 1; taskId = 1 }))
        assertEquals(listOf("failure 1"), upload(old { uploadType = 3; label = "crash" }))
    }
}
