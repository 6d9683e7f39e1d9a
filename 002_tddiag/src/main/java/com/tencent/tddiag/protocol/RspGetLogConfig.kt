/*
 * Config-fetch reply: a return code and message, a version, the next request interval, server
 * time, and optional pull-log and color sections that stay null when absent.
 */
package com.tencent.tddiag.protocol

import com.google.gson.annotations.SerializedName

/**
 * 获取日志配置回复
 */
internal class RspGetLogConfig {
    @SerializedName("ret_code")
    var code = 0
    @SerializedName("ret_msg")
    var msg: String? = null
    var version: String? = null
    // 下次请求间隔（拉取配置）
    @SerializedName("cfg_time_interval")
    var reqInterval: Int = 0

    @SerializedName("server_time")
    var serverTime = 0L

    @SerializedName("pull_log_info")
    var pullLogInfo: PullLogInfo? = null
    @SerializedName("color_info")
    var colorInfo: ColorInfo? = null
}
