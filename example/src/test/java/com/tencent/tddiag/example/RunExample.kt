/*
 * Drives one upload end to end. The companion builds the DiagnoseServer once and puts its url in
 * ExampleApp.serverUrl before the test. The test writes two log lines and starts an upload of the
 * last hour, then pumps the main looper until the listener reports an end. Finally it prints the
 * matching lines of the stored zip and stops the server.
 */
package com.tencent.tddiag.example

import android.os.Looper
import android.util.Log
import com.tencent.tddiag.protocol.UploadListener
import com.tencent.tddiag.stubs.DiagnoseServer
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.util.zip.ZipFile

/**
 * Runs ExampleApp under Robolectric, this library's host here, against the stand-in server with the
 * example's own commands.json, and prints what happens. Not a test: it checks nothing.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApp::class)
class RunExample {
    companion object {
        private val storage = File("target/storage")
        private val server = DiagnoseServer(0, File("commands.json"), storage, System.out)

        @BeforeClass
        @JvmStatic
        fun pointTheAppAtTheServer() {
            // ExampleApp.onCreate reads this lateinit field, so it must be set before Robolectric
            // creates the application for the test.
            ExampleApp.serverUrl = server.url()
        }
    }

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication() as ExampleApp
        app.logger.log("MainActivity", Log.INFO, "user opened the settings", null)
        app.logger.log("MainActivity", Log.WARN, "the settings could not be saved", null)

        var ended = false
        val task = app.uploadLastHour(object : UploadListener {
            override fun onStart() = println("listener: onStart")
            override fun onProgress(percent: Int) = println("listener: onProgress $percent")
            override fun onSuccess() = println("listener: onSuccess").also { ended = true }
            override fun onFailure(reason: Int) = println("listener: onFailure $reason").also { ended = true }
        })
        // Each round idles the main looper so anything posted to it runs, then sleeps 20 ms to let
        // background work go on. There is no timeout, so a listener that never ends keeps this
        // loop running.
        while (!ended) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }

        // A null objectKey gives the storage folder itself, which isFile rejects, so nothing is
        // printed.
        val zip = File(storage, task.objectKey ?: "")
        if (zip.isFile) ZipFile(zip).use {
            println("stored zip $zip:")
            for (entry in it.entries()) {
                println("  ${entry.name}")
                it.getInputStream(entry).bufferedReader().lines()
                    .filter { line -> line.contains("[MainActivity]") || line.contains("[ExampleApp]") }
                    .forEach { line -> println("    $line") }
            }
        }
        server.stop()
    }
}
