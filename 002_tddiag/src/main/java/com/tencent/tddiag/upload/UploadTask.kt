package com.tencent.tddiag.upload

import com.tencent.tddiag.protocol.ClientInfo
import com.tencent.tddiag.protocol.TmpCosSecretInfo
import com.tencent.tddiag.protocol.UploadListener

/**
 * One upload of the log files of a time range. The app sets uploadType (2 PICK, 3 AUTO), label,
 * summary, startTimestamp and endTimestamp (seconds) and a listener; the rest is the state that
 * is stored between tries, as JSON.
 */
class UploadTask {
    var taskKey: String? = null
    internal var clientInfo: ClientInfo? = null
    /**
     * At 3 the task is spent: canRetry refuses it and loadTasks drops it, as the tests show.
     */
    var retryCount = 0
    var uploadType = 0
    var taskId = 0L
    var label: String? = null
    var summary: String? = null
    var disableAsyncRetry = false
    /**
     * Gson skips transient fields, so a stored or broadcast task comes back with no listener.
     */
    @Transient
    var listener: UploadListener? = null
    var ticket: TmpCosSecretInfo? = null
    var urlPrefix: String? = null
    var tmpPath: String? = null
    var objectKey: String? = null
    var url: String? = null
    var zipName: String? = null
    var zipSize = 0L
    var partCount = 0
    var uploadId: String? = null
    var etagList: Array<String?>? = null
    var finishStartTime = 0L
    var startTimestamp = 0L
    var endTimestamp = 0L
    var includeCache = false
    var extraPathList: List<String>? = null
    var sizeLimit = 0L
}
