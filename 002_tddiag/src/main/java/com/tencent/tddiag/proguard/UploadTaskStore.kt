/*
 * Persists upload tasks as JSON strings in a private SharedPreferences file keyed by task key,
 * opened lazily into the shared prefs field used by every function here. loadTasks reads all
 * entries, drops mismatched, incomplete or retry-exhausted tasks, trims the list to the five
 * highest-priority tasks and removes dropped keys from storage. A task needs obtainTaskKey before
 * save or delete, since both use taskKey as the preference key.
 */
package com.tencent.tddiag.proguard

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.JsonSyntaxException
import com.tencent.tddiag.protocol.UploadLogFailReasonType
import com.tencent.tddiag.protocol.UploadType
import com.tencent.tddiag.upload.UploadTask
import com.tencent.tddiag.util.LogUtil
import com.tencent.tddiag.util.RequestUtil

private const val MAX_RETRY_COUNT = 3
private const val MAX_TASK_COUNT = 5

private var prefs: SharedPreferences? = null

internal fun loadTasks(context: Context, importantLabels: Set<String>): LoadTasksResult {
  if (prefs == null) {
    prefs = context.getSharedPreferences("tddiag_upload_task", Context.MODE_PRIVATE)
  }
  val uploadTasks = mutableListOf<UploadTask>()
  val invalidTaskKeys = mutableListOf<String>()
  val preferences = prefs!!
  preferences.all?.entries?.forEach {
    val json = it.value
    // Entries that are not strings are skipped without being removed.
    if (json !is String)
      return@forEach
    try {
      val uploadTask = RequestUtil.fromJson(json, UploadTask::class.java)
      // A stored task whose own taskKey differs from its preference key, or which has no
      // clientInfo, counts as invalid and is removed.
      if (uploadTask.taskKey != it.key
        || uploadTask.clientInfo == null
      ) {
        LogUtil.i("tddiag.upMgr","invalid task ${it.key}")
        invalidTaskKeys.add(it.key)
      } else {
        if (uploadTask.retryCount >= MAX_RETRY_COUNT) {
          LogUtil.i("tddiag.upMgr","task ${it.key} reach retry limit")
          invalidTaskKeys.add(it.key)
          return@forEach
        }
        uploadTasks.add(uploadTask)
      }
    } catch (e: JsonSyntaxException) {
      LogUtil.e("tddiag.upMgr","load task error", e)
    }
  }
  if (uploadTasks.size > MAX_TASK_COUNT) {
    // Sorts ascending by priority; with seven tasks (two pull, three important auto and two plain
    // auto), the two plain auto tasks fall past index five and are removed.
    uploadTasks.sortWith { o1, o2 ->
      taskPriority(o1, importantLabels) - taskPriority(o2, importantLabels)
    }
    val cutOffTasks = uploadTasks.subList(MAX_TASK_COUNT, uploadTasks.size)
    cutOffTasks.forEach { uploadTask ->
      invalidTaskKeys.add(uploadTask.taskKey!!)
    }
    // Clearing the sublist view also removes the cut tasks from uploadTasks itself.
    cutOffTasks.clear()
  }
  if (invalidTaskKeys.isNotEmpty()) {
    val editor = preferences.edit()
    invalidTaskKeys.forEach { editor.remove(it) }
    editor.apply()
  }
  return LoadTasksResult(uploadTasks, invalidTaskKeys)
}

fun UploadTask.obtainTaskKey() {
  if (taskKey.isNullOrEmpty()) {
    // Pull tasks get a key derived from the task id, so the same pull task id always maps to the
    // same entry, while auto tasks combine the label with the current time in milliseconds.
    taskKey = if (uploadType == UploadType.PULL) {
      "pull_$taskId"
    } else {
      "auto_${label}_${System.currentTimeMillis()}"
    }
  } else {
    throw IllegalStateException("UploadTask should not reuse")
  }
}

fun UploadTask.save(context: Context, immediate: Boolean = false) {
  if (prefs == null) {
    prefs = context.getSharedPreferences("tddiag_upload_task", Context.MODE_PRIVATE)
  }
  val editor = prefs!!.edit()
    .putString(taskKey, RequestUtil.toJson(this))
  if (immediate) {
    editor.commit()
  } else {
    editor.apply()
  }
}

fun UploadTask.delete(context: Context) {
  if (prefs == null) {
    prefs = context.getSharedPreferences("tddiag_upload_task", Context.MODE_PRIVATE)
  }
  prefs!!.edit().remove(taskKey).apply()
}

fun UploadTask.canRetry(@UploadLogFailReasonType reason: Int): Boolean {
  // Only network and COS failures allow a retry.
  return (reason == UploadLogFailReasonType.NET || reason == UploadLogFailReasonType.COS_ERROR)
    && retryCount < MAX_RETRY_COUNT
    && !disableAsyncRetry
}

// lower value sorts first and is kept when the task count is over the limit
private fun taskPriority(task: UploadTask, importantLabels: Set<String>): Int {
  return when (task.uploadType) {
    UploadType.PULL -> 0
    UploadType.AUTO -> {
      if (importantLabels.contains(task.label)) {
        1
      } else {
        2
      }
    }
    else -> 100
  }
}

fun UploadTask.shouldCheckLimit(importantLabels: Set<String>): Boolean {
  // pull tasks and auto tasks with an important label are not limited
  return uploadType != UploadType.PULL
    && (uploadType != UploadType.AUTO || !importantLabels.contains(label))
}
