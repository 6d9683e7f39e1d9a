/*
 * One pull-log command from the config reply: a start and end time window, a task id used when
 * reporting, and optional relative paths.
 */
package com.tencent.tddiag.protocol

import com.google.gson.annotations.SerializedName

internal class PullLogCmdDetail {
    // 监控日志开始时间
    @SerializedName("pull_start_stamp")
    var startTimestamp = 0L
    // 监控日志结束时间
    @SerializedName("pull_end_stamp")
    var endTimestamp = 0L
    // 唯一id，用于上报日志
    @SerializedName("pull_task_id")
    var taskId = 0L
    // 指定关心的日志相对路径
    @SerializedName("specific_paths")
    var pathList: List<String>? = null

}
