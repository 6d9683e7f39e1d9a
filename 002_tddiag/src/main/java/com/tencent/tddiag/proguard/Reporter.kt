/*
 * Turns upload outcomes into numbered events and writes them to the library's diagnose log through
 * LogUtil. The two public upload reports differ only in event id, 514 or 529, and share one
 * parameter map.
 */
package com.tencent.tddiag.proguard

import com.tencent.tddiag.upload.UploadTask
import com.tencent.tddiag.util.LogUtil
import com.tencent.tddiag.util.RequestUtil

/**
 * Writes each event with its parameters to the diagnose log.
 */
internal object Reporter {

    fun report(eventId: Int, params: Map<String, Any>) {
        LogUtil.i("tddiag.report", "event=$eventId $params")
    }

    fun reportUpload(success: Boolean, task: UploadTask, reason: Int, msg: String) =
        reportUpload(514, success, task, reason, msg)

    fun reportUploadLimited(success: Boolean, task: UploadTask, reason: Int, msg: String) =
        reportUpload(529, success, task, reason, msg)

    /**
     * The source of an upload event is its upload type.
     */
    fun source(uploadType: Int): Int = uploadType

    private fun reportUpload(eventId: Int, success: Boolean, task: UploadTask, reason: Int, msg: String) {
        // status is 1 or 0 and a null label becomes "". msg keeps at most 500 characters, so a
        // 700-character message keeps indexes 0 to 499. A null taskKey is written as the text
        // null.
        report(eventId, mapOf(
            "status" to if (success) 1 else 0,
            "source" to source(task.uploadType),
            "task_id" to task.taskKey.toString(),
            "extra1" to reason,
            "extra2" to (task.label ?: ""),
            "extra4" to RequestUtil.cutTo(msg, 500)
        ))
    }
}
