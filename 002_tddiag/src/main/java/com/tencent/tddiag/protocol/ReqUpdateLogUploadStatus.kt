/*
 * Reports an upload's state to the server. uploadType and uploadStatus hold codes from UploadType
 * and UploadStatus. An optional pull command or auto-log info goes with them, and reasonType and
 * uploadFailReason hold failure details.
 */
package com.tencent.tddiag.protocol

import com.google.gson.annotations.SerializedName

internal class ReqUpdateLogUploadStatus {

    var seq = 0L
    @SerializedName("client_info")
    var clientInfo: ClientInfo? = null
    // 事件上报时间
    @SerializedName("time_stamp")
    var timestamp = 0L
    // 上传类型
    @UploadType
    @SerializedName("upload_type")
    var uploadType = UploadType.UNKNOWN
    // 上传状态
    @UploadStatus
    @SerializedName("upload_status")
    var uploadStatus = UploadStatus.UNKNOWN
    // 监控日志，可选
    @SerializedName("pull_log_cmd_info")
    var pullLogCmdInfo: PullLogCmdInfo? = null
    // 内置事件日志，可选
    @SerializedName("auto_log_info")
    var autoLogInfo: AutoLogInfo? = null
    // 日志加密版本
    @SerializedName("encrypted_version")
    var encryptedVersion: String? = null
    // 上传成功地址
    @SerializedName("cos_url")
    var cosUrl: String? = null
    // 失败原因类型：网络、文件夹、打包、COS等
    @UploadLogFailReasonType
    @SerializedName("reason_type")
    var reasonType: Int = UploadLogFailReasonType.UNKNOWN
    // 失败原因
    @SerializedName("upload_fail_reason")
    var uploadFailReason: String? = null
    // 扩展内容
    @SerializedName("ext_info")
    var extInfo: String? = null
}
