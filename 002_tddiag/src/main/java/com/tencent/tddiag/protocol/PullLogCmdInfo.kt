/*
 * Sends a pull task id back as pull_task_id.
 */
package com.tencent.tddiag.protocol

import com.google.gson.annotations.SerializedName

internal class PullLogCmdInfo(@SerializedName("pull_task_id") var taskId: Long)
