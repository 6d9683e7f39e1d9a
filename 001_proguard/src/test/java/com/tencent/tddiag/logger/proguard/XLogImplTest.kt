/*
 * Tests XLogImpl as TDLog.init returns it, writing under a temporary folder. It covers which lines
 * pass the level and the colour level, how a line and a TDLogInfo record are formatted, the
 * sub-logger per category, which files getLogFiles returns for a time range, and printDiagnoseLog.
 * Lines stay buffered until flushLog or closeLog, so each test flushes before reading the files
 * through written.
 */
package com.tencent.tddiag.logger.proguard

import android.util.Log
import com.tencent.tddiag.logger.TDLog
import com.tencent.tddiag.logger.TDLogConfig
import com.tencent.tddiag.logger.TDLogInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.math.BigInteger
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class XLogImplTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * The level defaults to 0, and a null pubKey leaves the key unset.
     */
    private fun start(level: Int = 0, pubKey: String? = null): XLogImpl =
        TDLog.init(TDLogConfig(tmp.root.path + "/log", tmp.root.path + "/cache", "app").setLogLevel(level).setPubKey(pubKey))

    /** Every hour file under the log folder, by path relative to it. */
    private fun written(): Map<String, String> = File(tmp.root, "log").walk().filter { it.isFile }
        .associate { it.relativeTo(File(tmp.root, "log")).path to it.readText() }

    private fun hour(seconds: Long) = SimpleDateFormat("yyyyMMddHH").format(Date(seconds * 1000))

    @Test
    fun linesBelowTheLevelAreDroppedTracesFollowAndLongTextIsCut() {
        val log = start(Log.INFO)
        log.log("T", Log.DEBUG, "dropped", null)
        log.log("T", Log.INFO, "kept", IllegalStateException("boom"))
        log.log("T", Log.WARN, "x".repeat(20000), null)
        // Nothing is on disk before flushLog.
        assertTrue(written().isEmpty())
        log.flushLog()
        val files = written()
        // Main file names are the prefix, an underscore and ten hour digits.
        assertTrue(files.keys.all { it.matches(Regex("app_\\d{10}\\.xlog")) })
        val text = files.values.joinToString("")
        assertFalse(text.contains("dropped"))
        assertTrue(text.contains("[I]"))
        // The stack trace starts on the line after the message.
        assertTrue(text.contains("] kept\njava.lang.IllegalStateException: boom\n\tat "))
        // A 20000-character message is cut to 15360 characters, which is 15 KiB, followed by a
        // newline.
        assertTrue(text.contains("[W]") && text.contains("x".repeat(15360) + "\n") && !text.contains("x".repeat(15361)))
    }

    @Test
    fun aRecordKeepsItsTagsThreadAndTime() {
        val log = start()
        // The time is parsed in the default time zone and written back in it, so the text matches.
        val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").parse("2024-01-02 03:04:05.678")!!.time
        log.log(TDLogInfo().apply {
            level = Log.ERROR; tag = "tag"; subTag = "sub"; thirdTag = "third"; message = "record"
            tName = "worker"; tid = 42; timeMillis = time
        })
        log.flushLog()
        // The line shows the level, the time, the pid with the tid, the three tags and the thread
        // name, each in brackets.
        assertTrue(written().values.single().contains("[E][2024-01-02 03:04:05.678][${XLogImpl.pid}, 42][tag][sub][third][worker] record\n"))
    }

    @Test
    fun eachCategoryHasItsOwnSubLoggerReachedByFlushAndClose() {
        val log = start()
        val net = log.getSubInstance("net", false, 0, 0)
        // A second call with other settings returns the same sub-logger, and a name starting with
        // a digit gets null.
        assertSame(net, log.getSubInstance("net", true, 1, 1))
        assertNull(log.getSubInstance("1net", false, 0, 0))
        net.log("T", Log.INFO, "first", null)
        log.flushLog()
        val name = "net/net@app_" + hour(System.currentTimeMillis() / 1000) + ".xlog"
        assertTrue(written()[name]!!.contains("first"))
        net.log("T", Log.INFO, "second", null)
        log.closeLog()
        // closeLog also writes the sub-logger's buffered line.
        assertTrue(written().filterKeys { it.startsWith("net/") }.values.joinToString("").contains("second"))
        // A new init makes a new sub-logger for the same name.
        assertNotSame(net, start().getSubInstance("net", false, 0, 0))
    }

    @Test
    fun colourLowersTheLevelButNeverRaisesIt() {
        val log = start(Log.INFO)
        // VERBOSE, below INFO, lowers the level; ERROR, above it, leaves INFO in place.
        log.setColorLevel(Log.VERBOSE)
        log.log("T", Log.VERBOSE, "coloured", null)
        log.setColorLevel(Log.ERROR)
        log.log("T", Log.INFO, "still info", null)
        log.log("T", Log.DEBUG, "no debug", null)
        log.flushLog()
        val text = written().values.joinToString("")
        assertTrue(text.contains("coloured") && text.contains("still info"))
        assertFalse(text.contains("no debug"))
    }

    @Test
    fun logFilesAreFoundByTheHoursTheirNamesGive() {
        val log = start(pubKey = "KEY")
        val now = System.currentTimeMillis() / 1000
        val dir = File(tmp.root, "log")
        // Writes files for this hour, for five hours ago, for a hour that cannot be parsed, and a
        // sub-logger's file for this hour.
        listOf("app_${hour(now)}.xlog", "app_${hour(now - 5 * 3600)}.xlog", "app_bad.xlog", "net/net@app_${hour(now)}.xlog")
            .forEach { File(dir, it).apply { parentFile!!.mkdirs() }.writeText("old") }
        log.log("T", Log.INFO, "cached", null)

        // With true, the range also brings the mmap3 cache and the key hash file. app_bad and the
        // older hour are left out.
        val found = log.getLogFiles(now - 600, now + 600, true).map { it.relativeTo(tmp.root).path }.toSet()
        assertEquals(setOf("log/app_${hour(now)}.xlog", "log/net/net@app_${hour(now)}.xlog", "cache/app.mmap3",
            "cache/tdoslog_pubkey_hash.txt"), found)
        // The hash file holds the MD5 of the key as 32 lowercase hex digits.
        val md5 = "%032x".format(BigInteger(1, MessageDigest.getInstance("MD5").digest("KEY".toByteArray())))
        assertEquals(md5, File(tmp.root, "cache/tdoslog_pubkey_hash.txt").readText())
        assertFalse(log.getLogFiles(now - 600, now + 600).any { it.name.endsWith(".mmap3") })
        // A range eight to nine hours ago finds nothing.
        assertTrue(log.getLogFiles(now - 9 * 3600, now - 8 * 3600).isEmpty())
    }

    @Test
    fun diagnoseLinesAreDebugOrWarnWithTheTrace() {
        val log = start()
        // A line without a throwable is written at D, and one with a throwable is written at W
        // followed by its trace.
        log.printDiagnoseLog("diag", "plain", null)
        log.printDiagnoseLog("diag", "failed", RuntimeException("why"))
        log.flushLog()
        val text = written().values.joinToString("")
        assertTrue(text.contains(Regex("\\[D]\\[[^\n]*\\[diag]\\[[^\n]*] plain\n")))
        assertTrue(text.contains(Regex("\\[W]\\[[^\n]*\\[diag]\\[[^\n]*] failed\njava.lang.RuntimeException: why")))
    }
}
