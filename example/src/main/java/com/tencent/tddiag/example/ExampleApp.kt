package com.tencent.tddiag.example

import android.app.Application
import android.os.Build
import android.util.Log
import com.tencent.tddiag.TDDiagConfig
import com.tencent.tddiag.logger.TDLog
import com.tencent.tddiag.logger.TDLogConfig
import com.tencent.tddiag.logger.proguard.XLogImpl
import com.tencent.tddiag.proguard.DiagnoseCore
import com.tencent.tddiag.protocol.DeviceInfoAdapter
import com.tencent.tddiag.protocol.UploadListener
import com.tencent.tddiag.upload.UploadTask

/**
 * An app that uses the library: it starts the logger and the diagnose core as its process starts,
 * writes log lines, and uploads the last hour of them when asked.
 */
class ExampleApp : Application() {

    lateinit var logger: XLogImpl

    override fun onCreate() {
        super.onCreate()
        // The logger is made first because init takes it as the adapter, and the library logs
        // nothing before init.
        logger = TDLog.init(TDLogConfig("$filesDir/log", "$cacheDir/xlog", "example").setLogLevel(Log.DEBUG))
        val device = object : DeviceInfoAdapter {
            override val brand: String = Build.BRAND
            override val model: String = Build.MODEL
        }
        // serverUrl is lateinit and must be set before onCreate runs. RunExample sets it in
        // @BeforeClass.
        DiagnoseCore.init(this, TDDiagConfig("example-app", "example-key", serverUrl, "example-guid", device, logger))
        logger.log("ExampleApp", Log.INFO, "app started", null)
    }

    fun uploadLastHour(listener: UploadListener): UploadTask {
        // In seconds, as UploadTask expects. 3600 seconds is one hour.
        val now = System.currentTimeMillis() / 1000
        val task = UploadTask().apply {
            uploadType = 2
            startTimestamp = now - 3600
            endTimestamp = now
            this.listener = listener
        }
        DiagnoseCore.uploadLog(task, false)
        return task
    }

    companion object {
        /** The diagnose server's URL, a setting of the build. */
        lateinit var serverUrl: String
    }
}
