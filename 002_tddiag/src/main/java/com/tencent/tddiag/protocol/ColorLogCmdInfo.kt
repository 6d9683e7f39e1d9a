/*
 * Sends a color task id back to the server as color_task_id.
 */
package com.tencent.tddiag.protocol

import com.google.gson.annotations.SerializedName

internal class ColorLogCmdInfo(
        @SerializedName("color_task_id") var taskId: Long)
