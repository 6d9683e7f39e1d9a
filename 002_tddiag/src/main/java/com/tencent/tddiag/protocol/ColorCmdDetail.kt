/*
 * Color command from the server: a log level, an end timestamp and a task id, each zero when the
 * JSON omits it.
 */
package com.tencent.tddiag.protocol

import com.google.gson.annotations.SerializedName

internal class ColorCmdDetail {

    // 染色码级别
    @LogLevel
    @SerializedName("color_level")
    var level: Int = 0
    // 染色码截止时间
    @SerializedName("color_end_stamp")
    var endTimestamp: Long = 0L
    // 唯一id
    @SerializedName("color_task_id")
    var taskId: Long = 0L

}
