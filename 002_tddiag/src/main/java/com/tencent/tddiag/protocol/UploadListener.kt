/*
 * Upload callbacks: start, percent progress, success, and failure with a reason code.
 */
package com.tencent.tddiag.protocol

interface UploadListener {

    fun onStart()

    fun onProgress(percent: Int)

    fun onSuccess()

    fun onFailure(@UploadLogFailReasonType reason: Int)

}
