/*
 * Reply to an upload status report: a return code, a message, an upload url, temporary COS
 * credentials and server time. The url and credentials are null when absent.
 */
package com.tencent.tddiag.protocol

import com.google.gson.annotations.SerializedName

/**
 * 上传日志状态变化回复
 */
internal class RspUpdateLogUploadStatus {

    // 回复返回码，具体看错误码定义
    @SerializedName("ret_code")
    var code = 0
    // 回复信息
    @SerializedName("ret_msg")
    var msg: String? = null
    // 文件上传地址
    @SerializedName("upload_url")
    var uploadUrl: String? = null

    @SerializedName("cos_secret_info")
    var cosSecretInfo: TmpCosSecretInfo? = null

    // 服务器当前时间
    @SerializedName("server_time")
    var serverTime: Long = 0
}
