/*
 * Config-fetch request: a sequence number, a version, client info, a timestamp, and a flag asking
 * for color commands. The numbers default to zero.
 */
package com.tencent.tddiag.protocol

import com.google.gson.annotations.SerializedName

/**
 * 获取日志配置请求
 */
internal class ReqGetLogConfig {

    var seq = 0L
    var version: String? = null
    @SerializedName("client_info")
    var clientInfo: ClientInfo? = null
    // 时间戳
    @SerializedName("time_stamp")
    var timestamp = 0L
    // 是否拉染色命令
    @SerializedName("is_color_state")
    var isColorState = false
}
