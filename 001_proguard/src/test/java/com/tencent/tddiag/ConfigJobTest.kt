/*
 * Tests how the library acts on the config that DiagnoseServer returns: pull commands, colour
 * commands that lower the logger's level, the schedule of the next check, and the broadcast
 * receiver shared between processes. Each test writes the server's JSON through startServer or
 * colors and starts the logger and library with startLibrary. It then reads the outcome from the
 * lines the server prints, from the "tddiag_config_record" preferences and from logger.logLevel.
 * asProcess switches the test between the host process and one with a ":remote" suffix.
 */
package com.tencent.tddiag

import android.content.Intent
import android.os.Looper
import android.util.Log
import com.tencent.tddiag.proguard.DiagnoseCore
import com.tencent.tddiag.util.RequestUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowApplication
import java.io.File
import java.util.zip.ZipFile
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class ConfigJobTest : DiagnoseTestBase() {

    /**
     * A getter so each read sees whatever the library committed last.
     */
    private val record get() = app.getSharedPreferences("tddiag_config_record", 0)
    /**
     * The next-check time for the test guid, in seconds like now, and 0 until the library stores
     * one.
     */
    private val nextCheck get() = record.getLong("next_check_guid-12345", 0)

    /**
     * One pull command whose range runs from two hours ago to 59 minutes ago (now-7200 to
     * now-3540). paths is a comma-joined list of quoted file paths.
     */
    private fun pull(id: Int, paths: String = "") =
        """{"pull_task_id": $id, "pull_start_stamp": ${now - 7200}, "pull_end_stamp": ${now - 3540}, "specific_paths": [$paths]}"""

    /**
     * Cuts commands.json from the first `, "color` or `, "reset` key to its end, drops the closing
     * brace, and appends json, which must start with a comma and end with a brace. Each call
     * therefore replaces the previous colour keys instead of adding to them.
     */
    private fun colors(json: String) = commands.writeText(commands.readText().replace(Regex(", \"(color|reset).*"), "").removeSuffix("}") + json)

    /**
     * Sends the action with the permission that the receiver is registered with, then idles the
     * main looper so the receiver has run before the next statement.
     */
    private fun send(action: String, setup: Intent.() -> Unit = {}) {
        val intent = Intent("com.tencent.tddiag.$action").setPackage(app.packageName).apply(setup)
        app.sendBroadcast(intent, app.packageName + ".permission.TDOS_DIAGNOSE_BROADCAST")
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun asProcess(name: String) = ShadowApplication.setProcessName(name)

    @Test
    fun theFirstFivePullCommandsAreUploadedOnceAndAllAcknowledged() {
        val wanted = File(tmp.root, "wanted.txt").apply { writeText("wanted") }
        // Six pull commands, with 101 carrying one extra file. Five uploads are expected, so one
        // id is left out even though all six are acknowledged.
        startServer("""{"cfg_time_interval": 0, "pull_cmd_infos": [${pull(101, "\"${wanted.path}\"")}, ${(102..106).joinToString { pull(it) }}]}""")
        startLibrary()
        logger.log("T", Log.INFO, "pulled line", null)

        await { lines.count { it.startsWith("UpdateLogUploadStatus SUCCESS type=1") } == 5 }
        assertTrue(lines.contains("UpdateLogConfigStatus guid=guid-12345 pull ids: 101 102 103 104 105 106 color=null"))
        // No line names 106, so only the first five were uploaded.
        assertFalse(lines.any { it.contains("\"pull_task_id\":106") })
        val url = lines.first { it.contains("SUCCESS type=1 pull={\"pull_task_id\":101}") }.substringAfter("cos_url=").substringBefore(" ")
        // The zip is found in storage by the last segment of its cos_url.
        val names = ZipFile(File(storage, url.substringAfterLast('/'))).use { zip -> zip.entries().toList().map { it.name } }
        // the range ended before this hour began, and an hour later it holds this hour's file
        assertEquals(setOf("app_${hour(now)}.xlog", "app.mmap3", "wanted.txt"), names.toSet())

        // a new stand-in forgets the acknowledgements: only the new id goes up
        server.stop()
        lines.clear()
        // Ids 101 to 106 are sent again behind the new id 107, and the START lines below must name
        // only 107.
        startServer("""{"cfg_time_interval": 0, "pull_cmd_infos": [${pull(107)}, ${(101..106).joinToString { pull(it) }}]}""")
        startLibrary()
        await { lines.any { it.startsWith("UpdateLogUploadStatus SUCCESS") } && lines.any { it.startsWith("UpdateLogConfigStatus") } }
        assertEquals(listOf("{\"pull_task_id\":107}"), lines.filter { it.contains("START") }.map { it.substringAfter("pull=").substringBefore(" ") })
    }

    @Test
    fun colourCommandsLowerTheLevelAreStoredAndRestoredAndCleared() {
        startServer("""{"cfg_time_interval": 0}""")
        // Level 4 is Log.INFO and 3 is Log.DEBUG. Starting from ERROR, the logger must end at
        // DEBUG, the lower of the two.
        colors(""", "color_cmd": {"color_task_id": 8, "color_level": 4, "color_end_stamp": ${now + 3600}}, "color_state_long_term": {"is_color_guid_long_term": true, "color_level": 3}}""")
        startLibrary(level = Log.ERROR)
        // Both colours are kept in the record, under colorInfo and colorLong.
        await { logger.logLevel == Log.DEBUG && record.contains("colorInfo") && record.contains("colorLong") }
        await { lines.contains("UpdateLogConfigStatus guid=guid-12345 pull ids: color={\"color_task_id\":8}") }
        // The new level is also broadcast so the app's other processes can take it.
        val posted = shadowOf(app).broadcastIntents.last { it.action == "com.tencent.tddiag.ACTION_SET_COLOR_LEVEL" }
        assertEquals(Log.DEBUG, posted.getIntExtra("level", 0))

        // another process of the app starts: no request, the stored level comes back
        asProcess(app.packageName + ":remote")
        startLibrary(level = Log.ERROR)
        await { logger.logLevel == Log.DEBUG }
        // The process name is set back, so later starts run as the host again.
        asProcess(app.packageName)

        // reset_color_level drops the stored colour command. The long-term level 5, which is
        // Log.WARN, still lowers ERROR to WARN.
        colors(""", "reset_color_level": true, "color_state_long_term": {"is_color_guid_long_term": true, "color_level": 5}}""")
        startLibrary(level = Log.ERROR)
        await { logger.logLevel == Log.WARN && !record.contains("colorInfo") }

        // With no long-term key, colorLong is removed, and command 9 at level 4 gives INFO.
        colors(""", "color_cmd": {"color_task_id": 9, "color_level": 4, "color_end_stamp": ${now + 3600}}}""")
        startLibrary(level = Log.ERROR)
        await { logger.logLevel == Log.INFO && record.contains("colorInfo") && !record.contains("colorLong") }

        // Command 10 ended ten seconds ago, so it is not applied and the level goes back to the
        // ERROR given at start.
        colors(""", "color_cmd": {"color_task_id": 10, "color_level": 2, "color_end_stamp": ${now - 10}}}""")
        startLibrary(level = Log.ERROR)
        // the restored colour 9 goes when the server's only command has expired
        await { lines.any { it.endsWith("color={\"color_task_id\":10}") } && !record.contains("colorInfo") && logger.logLevel == Log.ERROR }
    }

    @Test
    fun theScheduleWaitsForTheNextCheckAndPutsItOffAfterAFailure() {
        startServer()
        // The stored server time starts 5000 seconds off, so the check below can see the server's
        // time replace it.
        RequestUtil.setServerTime(now + 5000)
        startLibrary()
        await { abs(RequestUtil.getServerTime() - now) <= 5 } // the server's time, adopted last
        // The next check is now plus the 600-second cfg_time_interval, within 5 seconds of slack.
        assertTrue(abs(nextCheck - (now + 600)) <= 5)
        // A second start before that time must make no second GetLogConfig request.
        startLibrary()
        Thread.sleep(1000)
        assertEquals(1, lines.count { it.startsWith("GetLogConfig") })

        val original = commands.readText()
        val url = server.url()
        // Three failures in turn: a wrong app key, an interval that is not a number, and a stopped
        // server.
        val failures = listOf(
            original.replace("key1", "another key"),
            original.replace("600", "\"soon\""),
            null // the server is down
        )
        for (change in failures) {
            // Clearing the record removes the stored next check, so each start asks the server
            // again.
            record.edit().clear().commit()
            if (change == null) server.stop() else commands.writeText(change)
            startLibrary(url)
            await { nextCheck > 0 }
            // After each failure, the next check is put off by 360 seconds instead of 600.
            assertTrue(abs(nextCheck - (now + 360)) <= 5)
        }
        // Flushes the logger, then keeps the lines of this hour's file that carry event 512 with
        // status 0.
        val reports = {
            logger.flushLog()
            File(tmp.root, "log/app_${hour(now)}.xlog").readLines().filter { it.contains("event=512 {status=0") }
        }
        await { reports().size == 3 }
        // The reports come in the order of the failures, with extra1 being 2, 3 and 1 for the key,
        // the interval and the server being down.
        assertEquals(listOf("extra1=2", "extra1=3", "extra1=1"), reports().map { Regex("extra1=\\d").find(it)!!.value })
    }

    @Test
    fun theReceiverFlushesUploadsInTheHostAndColoursTheOthers() {
        startServer()
        startLibrary()
        startLibrary()
        val receivers = shadowOf(app).registeredReceivers.filter { it.broadcastReceiver.javaClass.simpleName == "DiagnoseReceiver" }
        // Two starts leave exactly one DiagnoseReceiver, and it is registered with the same
        // permission that send uses.
        assertEquals(listOf(app.packageName + ".permission.TDOS_DIAGNOSE_BROADCAST"), receivers.map { it.broadcastPermission })

        logger.log("T", Log.INFO, "flushed by broadcast", null)
        send("ACTION_FLUSH_LOG")
        // ACTION_FLUSH_LOG writes the buffered line to this hour's file.
        await { File(tmp.root, "log/app_${hour(now)}.xlog").let { it.exists() && it.readText().contains("flushed by broadcast") } }

        asProcess(app.packageName + ":remote")
        startLibrary(level = Log.WARN)
        // Outside the host process the upload is not run but posted as an ACTION_UPLOAD_LOG
        // broadcast.
        DiagnoseCore.uploadLog(task(2), false)
        val posted = shadowOf(app).broadcastIntents.last()
        assertEquals("com.tencent.tddiag.ACTION_UPLOAD_LOG", posted.action)
        send("ACTION_SET_COLOR_LEVEL") { putExtra("level", Log.INFO) }
        // Levels 0 and 8 are ignored, so the level stays at the INFO from the first broadcast.
        send("ACTION_SET_COLOR_LEVEL") { putExtra("level", 0) }
        send("ACTION_SET_COLOR_LEVEL") { putExtra("level", 8) }
        assertEquals(Log.INFO, logger.logLevel)
        Thread.sleep(500)
        // This process neither started an upload nor stored a task.
        assertTrue(lines.none { it.contains("START") } && storedTasks().isEmpty())

        // the host process takes the task that the other one posted, and leaves its level alone
        asProcess(app.packageName)
        startLibrary(level = Log.WARN)
        // The posted intent is sent again in the host, which runs the type 2 upload.
        app.sendBroadcast(posted, app.packageName + ".permission.TDOS_DIAGNOSE_BROADCAST")
        send("ACTION_SET_COLOR_LEVEL") { putExtra("level", Log.INFO) }
        await { lines.any { it.startsWith("UpdateLogUploadStatus SUCCESS type=2") } }
        // The host ignored ACTION_SET_COLOR_LEVEL and kept WARN.
        assertEquals(Log.WARN, logger.logLevel)
    }
}
