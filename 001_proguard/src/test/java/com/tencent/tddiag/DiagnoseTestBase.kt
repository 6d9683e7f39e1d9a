/*
 * The printed server lines collect in lines, which tests read to see which requests were made and
 * how they ended. A test calls startServer before startLibrary, since startLibrary's default URL
 * reads server. It may call startLibrary again to act as a new start of the app. Helpers wait on
 * the main looper, build upload tasks and read the stored ones.
 */
package com.tencent.tddiag

import android.os.Looper
import android.util.Log
import com.tencent.tddiag.logger.TDLog
import com.tencent.tddiag.logger.TDLogConfig
import com.tencent.tddiag.logger.proguard.XLogImpl
import com.tencent.tddiag.proguard.DiagnoseCore
import com.tencent.tddiag.protocol.DeviceInfoAdapter
import com.tencent.tddiag.protocol.UploadListener
import com.tencent.tddiag.stubs.DiagnoseServer
import com.tencent.tddiag.upload.UploadTask
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Starts the stand-in server, the logger with TDLog's start and the library with DiagnoseCore.init,
 * as an app does, in a new folder for each test.
 */
abstract class DiagnoseTestBase {
    @get:Rule
    val tmp = TemporaryFolder()

    val app = RuntimeEnvironment.getApplication()
    /**
     * Seconds since the epoch, fixed when the test instance is made. Task ranges and hour file
     * names are built from it.
     */
    val now = System.currentTimeMillis() / 1000
    val commands by lazy { File(tmp.root, "commands.json") }
    val storage by lazy { File(tmp.root, "storage") }
    /**
     * Kept synchronized because the test reads and clears it while the server adds to it.
     */
    val lines: MutableList<String> = Collections.synchronizedList(mutableListOf())
    lateinit var server: DiagnoseServer
    lateinit var logger: XLogImpl

    @Before
    fun forgetTheLastTestsApp() {
        // A test is a new app process, but these statics of the library outlive it in the JVM.
        val registered = Class.forName("com.tencent.tddiag.proguard.DiagnoseReceiver").getDeclaredField("registered")
        registered.isAccessible = true
        (registered.get(null) as AtomicBoolean).set(false)
        val prefs = Class.forName("com.tencent.tddiag.proguard.UploadTaskStoreKt").getDeclaredField("prefs")
        prefs.isAccessible = true
        prefs.set(null, null)
    }

    @After
    fun stopServer() {
        if (::server.isInitialized) server.stop()
    }

    fun startServer(json: String = "{}", onLine: (String) -> Unit = {}): DiagnoseServer {
        // The given JSON without its outer braces is appended after a comma to the fixed app id,
        // key, version and 600-second interval. Blank JSON adds nothing.
        val more = json.trim().removeSurrounding("{", "}")
        commands.writeText("""{"app_id": "app1", "app_key": "key1", "version": "1", "cfg_time_interval": 600${if (more.isBlank()) "" else ", $more"}}""")
        // The PrintStream autoflushes on each println. Each flush splits the buffer into non-empty
        // lines, adds each to lines, hands it to onLine, and then empties the buffer.
        val out = object : ByteArrayOutputStream() {
            override fun flush() {
                toString().lines().filter { it.isNotEmpty() }.forEach { lines.add(it); onLine(it) }
                reset()
            }
        }
        server = DiagnoseServer(0, commands, storage, PrintStream(out, true))
        return server
    }

    fun startLibrary(serverUrl: String = server.url(), level: Int = Log.DEBUG, tune: TDDiagConfig.() -> Unit = {}) {
        // Each call makes a new logger on the same folders and a new library start, which lets a
        // test stand for a restart. The level defaults to DEBUG.
        logger = TDLog.init(TDLogConfig(tmp.root.path + "/log", tmp.root.path + "/cache", "app").setLogLevel(level))
        val device = object : DeviceInfoAdapter {
            override val brand = "brand"
            override val model = "model"
        }
        // tune can set the TDDiagConfig limits before init.
        DiagnoseCore.init(app, TDDiagConfig("app1", "key1", serverUrl, "guid-12345", device, logger).apply(tune))
    }

    /**
     * The hour in the default time zone, in the form the app_yyyyMMddHH.xlog names use.
     */
    fun hour(seconds: Long): String = SimpleDateFormat("yyyyMMddHH").format(Date(seconds * 1000))

    /** Runs the main looper (broadcasts, listener calls) until done, for a minute at most. */
    fun await(done: () -> Boolean) {
        // Idling between checks lets posted listener calls and broadcasts run. After 60 seconds it
        // fails and shows the server's lines.
        val end = System.currentTimeMillis() + 60_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out; server said $lines" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** Each listener call, as "start", "progress 50", "success" or "failure -2", and whether on the main thread. */
    class Events : UploadListener {
        val calls: MutableList<String> = Collections.synchronizedList(mutableListOf())
        var offMain = false
        /**
         * Either ending call counts, and progress entries may come before it.
         */
        val ended get() = calls.any { it == "success" || it.startsWith("failure") }
        private fun add(call: String) {
            // Becomes true once any call arrives off the main looper, and stays true.
            offMain = offMain || Looper.myLooper() != Looper.getMainLooper()
            calls.add(call)
        }
        override fun onStart() = add("start")
        override fun onProgress(percent: Int) = add("progress $percent")
        override fun onSuccess() = add("success")
        override fun onFailure(reason: Int) = add("failure $reason")
    }

    /**
     * The default range runs from 30 minutes ago to one minute ahead (now-1800 to now+60), so it
     * covers this hour's file.
     */
    fun task(type: Int, from: Long = now - 1800, to: Long = now + 60, setup: UploadTask.() -> Unit = {}) = UploadTask().apply {
        uploadType = type
        startTimestamp = from
        endTimestamp = to
        listener = Events()
        setup()
    }

    val UploadTask.events get() = listener as Events

    /** Hands the task to the library and waits for its end. */
    fun upload(task: UploadTask): List<String> {
        DiagnoseCore.uploadLog(task, false)
        await { task.events.ended }
        return task.events.calls
    }

    /**
     * The stored tasks by key; the map is empty once the library has forgotten every task.
     */
    fun storedTasks(): Map<String, *> = app.getSharedPreferences("tddiag_upload_task", 0).all
}
