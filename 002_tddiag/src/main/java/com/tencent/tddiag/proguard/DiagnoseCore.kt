/*
 * Sets the library up in the current process and routes uploads and color-level changes. init
 * keeps the application context and config, builds a ClientInfo with a fresh random UUID, and
 * registers a permission-guarded receiver for the three actions at most once per process. It
 * creates an UploadManager only in the host process. uploadLog gives a task to that manager when
 * there is one; otherwise it posts the task as JSON in an ACTION_UPLOAD_LOG intent through
 * DiagnoseReceiver.post. init must run before uploadLog or setColorLevel, since both read the
 * lateinit context.
 */
package com.tencent.tddiag.proguard

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.tencent.tddiag.TDDiagConfig
import com.tencent.tddiag.protocol.ClientInfo
import com.tencent.tddiag.upload.UploadTask
import com.tencent.tddiag.util.ProcessUtil
import com.tencent.tddiag.util.RequestUtil
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The library's start: the app calls init once in each of its processes. Uploads run in the host
 * process; the other processes hand them there by broadcast.
 */
object DiagnoseCore {

    /**
     * A single thread named tddiag-core, so work handed to LogConfigManager through it runs one
     * task at a time, in submission order.
     */
    internal val executor: ExecutorService =
        Executors.newSingleThreadExecutor(FunctionThreadFactory { Thread(it, "tddiag-core") })

    internal lateinit var context: Context

    /**
     * Volatile so a config set by init is seen by reads on other threads. Until init it is null,
     * and readers such as FlushLogTask, LogUtil and setColorLevel then do nothing.
     */
    @Volatile
    internal var config: TDDiagConfig? = null

    /**
     * Gets a new random UUID string on every init call, so each process start carries its own
     * value.
     */
    internal lateinit var clientInfo: ClientInfo

    /**
     * Stays null outside the host process; uploadLog uses that null to choose between a local
     * upload and a broadcast.
     */
    private var uploadManager: UploadManager? = null

    @JvmStatic
    fun init(context: Context, config: TDDiagConfig) {
        // The application context is kept instead of the argument, so holding it in this object
        // cannot keep an Activity alive.
        this.context = context.applicationContext
        this.config = config
        clientInfo = ClientInfo(this.context, config.guid, UUID.randomUUID().toString(), config.deviceInfo, config.appVersion)
        // compareAndSet lets only the first of several init calls, even concurrent ones, register
        // the receiver, so broadcasts are not received twice.
        if (DiagnoseReceiver.registered.compareAndSet(false, true)) {
            val filter = IntentFilter()
            filter.addAction(ACTION_FLUSH_LOG)
            filter.addAction(ACTION_UPLOAD_LOG)
            filter.addAction(ACTION_SET_COLOR_LEVEL)
            // Passed as the broadcast permission, so only senders holding this app-scoped
            // permission can deliver these actions.
            val permission = "${this.context.packageName}.permission.TDOS_DIAGNOSE_BROADCAST"
            this.context.registerReceiver(DiagnoseReceiver(), filter, permission, null)
        }
        val configManager = LogConfigManager(this.context, config.appId, config.appKey, executor)
        // ProcessUtil.isHostProcess reads DiagnoseCore.context, so this must stay after context is
        // assigned.
        uploadManager = if (ProcessUtil.isHostProcess) UploadManager(this.context, config) else null
        // The let only acts as a null check, so the config update is requested from the host
        // process alone.
        uploadManager?.let { configManager.requestUpdate(clientInfo, false, 0) }
    }

    /**
     * @param saveSync store the task before anything else goes on, as when the process may end soon
     */
    @JvmStatic
    fun uploadLog(task: UploadTask, saveSync: Boolean) {
        // Read once into a local so the null check and the call use the same value.
        val manager = uploadManager
        if (manager != null) {
            manager.upload(task, saveSync)
        } else {
            // Gson leaves the @Transient listener out of the JSON, so the listener does not travel
            // with the broadcast.
            val intent = Intent(ACTION_UPLOAD_LOG)
                .putExtra("task", RequestUtil.toJson(task))
                .putExtra("saveSync", saveSync)
            DiagnoseReceiver.post(context, intent)
        }
    }

    /**
     * @param broadcast also set it in the app's other processes
     */
    @JvmStatic
    fun setColorLevel(level: Int, broadcast: Boolean) {
        config?.loggerAdapter?.setColorLevel(level)
        if (broadcast) {
            DiagnoseReceiver.post(context, Intent(ACTION_SET_COLOR_LEVEL).putExtra("level", level))
        }
    }

    /**
     * These three actions are the ones the filter in init accepts.
     */
    private const val ACTION_FLUSH_LOG = "com.tencent.tddiag.ACTION_FLUSH_LOG"
    private const val ACTION_UPLOAD_LOG = "com.tencent.tddiag.ACTION_UPLOAD_LOG"
    private const val ACTION_SET_COLOR_LEVEL = "com.tencent.tddiag.ACTION_SET_COLOR_LEVEL"
}
