package com.tencent.tddiag.protocol

import com.google.gson.annotations.SerializedName

/**
 * 上报拉日志任务状态回复
 */
internal class RspUpdateLogConfigStatus {

    // 回复返回码，具体看错误码定义
    @SerializedName("ret_code")
    var code = 0
    // 回复信息
    @SerializedName("ret_msg")
    var msg: String? = null
}
