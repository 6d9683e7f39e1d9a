/*
 * Builds ReqUpdateLogUploadStatus requests for an upload's start, success and failure, and posts
 * them signed to the status service. All three builders go through buildRequest, which sets type
 * and status and attaches either the pull command's task id or the auto-log label and summary.
 * send then stamps sequence, client info and server time, signs the JSON body with the app key,
 * and parses the answer.
 */
package com.tencent.tddiag.proguard

import com.google.gson.JsonSyntaxException
import com.tencent.tddiag.protocol.AutoLogInfo
import com.tencent.tddiag.protocol.ClientInfo
import com.tencent.tddiag.protocol.PullLogCmdInfo
import com.tencent.tddiag.protocol.ReqUpdateLogUploadStatus
import com.tencent.tddiag.protocol.RspUpdateLogUploadStatus
import com.tencent.tddiag.protocol.UploadStatus
import com.tencent.tddiag.protocol.UploadType
import com.tencent.tddiag.upload.UploadTask
import com.tencent.tddiag.util.AlgorithmUtil
import com.tencent.tddiag.util.LogUtil
import com.tencent.tddiag.util.RequestUtil
import java.io.IOException

/**
 * Reports the state of an upload to the diagnose server.
 */
internal object UploadApi {

    /**
     * Appended to the configured server URL by RequestUtil.postRequest.
     */
    private const val SERVICE_UPLOAD_STATUS = "log_config/trpc.rconfig.log_task_svr.UploadLogStatusService/UpdateLogUploadStatus"

    fun buildStartRequest(task: UploadTask) = buildRequest(task, UploadStatus.START)

    /**
     * encrypted_version is the MD5 hex of the public key the logs were written with, if any.
     */
    fun buildFinishRequest(task: UploadTask, pubKey: String?) = buildRequest(task, UploadStatus.SUCCESS).apply {
        cosUrl = task.url
        // A null or empty key gives a null encryptedVersion. Otherwise the key's UTF-8 bytes are
        // hashed to 32 lower-case hex digits.
        encryptedVersion = pubKey?.takeIf { it.isNotEmpty() }?.let {
            AlgorithmUtil.toHexString(AlgorithmUtil.getMd5(it))
        }
    }

    fun buildFailRequest(task: UploadTask, reason: Int, msg: String) = buildRequest(task, UploadStatus.FAILED).apply {
        reasonType = reason
        uploadFailReason = msg
    }

    private fun buildRequest(task: UploadTask, status: Int) = ReqUpdateLogUploadStatus().apply {
        uploadType = task.uploadType
        uploadStatus = status
        // Pull tasks carry only their taskId; every other type uses the label branch.
        if (task.uploadType == UploadType.PULL) {
            pullLogCmdInfo = PullLogCmdInfo(task.taskId)
        } else {
            // Without a label autoLogInfo stays null, even when a summary is set.
            autoLogInfo = task.label?.let { AutoLogInfo(it, task.summary, null) }
        }
    }

    /**
     * A body that is not JSON is an IOException, like a failed call.
     */
    fun send(
        req: ReqUpdateLogUploadStatus,
        appId: String,
        appKey: String,
        clientInfo: ClientInfo,
        retries: Int
    ): RspUpdateLogUploadStatus {
        // These fields are stamped at send time rather than by the builders, so each send of the
        // same request gets a new sequence and a current timestamp.
        req.seq = RequestUtil.generateSequence()
        req.clientInfo = clientInfo
        req.timestamp = RequestUtil.getServerTime()
        val reqJson = RequestUtil.toJson(req)
        LogUtil.i("tddiag.upload", "updateLogUploadStatus req=$reqJson")
        // The signature covers exactly the reqJson that is posted, so req must not change between
        // toJson and postRequest.
        val headers = RequestUtil.generateSignature(appId, appKey, reqJson)
        // retries goes to RetryInterceptor; a failed call or a non-2xx status arrives here as an
        // IOException.
        val rsp = RequestUtil.postRequest(SERVICE_UPLOAD_STATUS, headers, reqJson, retries)
        LogUtil.i("tddiag.upload", "updateLogUploadStatus rsp=$rsp")
        return try {
            RequestUtil.fromJson(rsp, RspUpdateLogUploadStatus::class.java)
        } catch (e: JsonSyntaxException) {
            throw IOException("updateLogUploadStatus rsp=$rsp", e)
        }
    }
}
