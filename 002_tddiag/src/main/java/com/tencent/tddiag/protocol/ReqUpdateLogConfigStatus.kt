/*
 * Reports pull-log task status: client info and a timestamp, plus the pull task ids and an
 * optional color task id, which are both null until set.
 */
package com.tencent.tddiag.protocol

import com.google.gson.annotations.SerializedName

/**
 * 上报拉日志任务状态请求
 */
internal class ReqUpdateLogConfigStatus {

    var seq = 0L
    @SerializedName("client_info")
    var clientInfo: ClientInfo? = null
    // 时间戳
    @SerializedName("time_stamp")
    var timestamp: Long = 0

    @SerializedName("pull_log_cmd_infos")
    var pullLogCmdInfos: List<PullLogCmdInfo>? = null
    @SerializedName("color_log_cmd_info")
    var colorLogCmdInfo: ColorLogCmdInfo? = null
}
