/*
 * Sends and handles in-app diagnostic broadcasts. post restricts an intent to this package and a
 * package-scoped permission, and onReceive picks an action: flush logs, start a log upload, or set
 * a color level. Uploads run only in the host process, and color-level changes only in other
 * processes.
 */
package com.tencent.tddiag.proguard

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.google.gson.JsonSyntaxException
import com.tencent.tddiag.upload.UploadTask
import com.tencent.tddiag.util.LogUtil
import com.tencent.tddiag.util.ProcessUtil
import com.tencent.tddiag.util.RequestUtil

import java.util.concurrent.atomic.AtomicBoolean

internal class DiagnoseReceiver : BroadcastReceiver() {

    companion object {
        val registered = AtomicBoolean(false)

        fun post(context: Context, intent: Intent) {
            val pkgName : String = context.packageName
            // Setting the package keeps the broadcast inside this app, and the permission argument
            // limits delivery to receivers that hold it.
            intent.setPackage(pkgName)
            context.sendBroadcast(intent, "$pkgName.permission.TDOS_DIAGNOSE_BROADCAST")
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        when(intent.action) {
            "com.tencent.tddiag.ACTION_FLUSH_LOG" -> {
                LogUtil.i("tddiag.core", "flushLog")
                // Flushing is handed to the executor, so the callback returns without doing the
                // work itself.
                DiagnoseCore.executor.execute(FlushLogTask())
            }
            "com.tencent.tddiag.ACTION_UPLOAD_LOG" -> {
                if (!ProcessUtil.isHostProcess) {
                    return
                }
                val taskJson = intent.getStringExtra("task")
                val saveSync = intent.getBooleanExtra("saveSync", false)
                LogUtil.i("tddiag.receiver", "onReceive uploadLog $taskJson")
                if (taskJson == null) {
                    return
                }
                try {
                    // A null parse result skips the upload, while malformed JSON is logged below
                    // and dropped.
                    RequestUtil.fromJson(taskJson, UploadTask::class.java)?.run {
                        DiagnoseCore.uploadLog(this, saveSync)
                    }
                } catch (e: JsonSyntaxException) {
                    LogUtil.e("tddiag.receiver", "parse task error", e)
                    return
                }
            }
            "com.tencent.tddiag.ACTION_SET_COLOR_LEVEL" -> {
                if (ProcessUtil.isHostProcess) {
                    return
                }
                val level = intent.getIntExtra("level", 0)
                LogUtil.i("tddiag.receiver", "onReceive setColorLevel $level")
                // Only levels 1 to 7 are accepted, and a missing extra reads as 0 and is ignored.
                if (level < 1 || level > 7) {
                    return
                }
                DiagnoseCore.setColorLevel(level, false)
            }
        }
    }
}
