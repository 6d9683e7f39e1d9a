/*
 * Queues diagnostic log uploads, packs the chosen log files into a zip and sends it to a storage
 * URL that a start request returns, then confirms the upload with a finish request. A
 * single-thread executor owns taskMap and all task saving and deleting, while priorityExecutor
 * runs each UploadRunnable and the multipart part uploads, with parts ranked ahead of waiting
 * tasks. A task moves through scheduleUpload, packLogs, the traffic check, start and upload, and
 * ends in onSuccess or onFail, with onPartDone joining the parts of a multipart upload. Fuse,
 * count and traffic limiters can turn a task away, and every listener callback is posted to the
 * main thread.
 */
package com.tencent.tddiag.proguard

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.tencent.tddiag.TDDiagConfig
import com.tencent.tddiag.protocol.LogTaskRetErrorCode
import com.tencent.tddiag.protocol.UploadLogFailReasonType
import com.tencent.tddiag.protocol.UploadType
import com.tencent.tddiag.upload.UploadTask
import com.tencent.tddiag.util.AlgorithmUtil
import com.tencent.tddiag.util.LogUtil
import com.tencent.tddiag.util.RequestUtil
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.util.Calendar
import java.util.TreeMap
import java.util.concurrent.Future
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.PriorityBlockingQueue
import java.util.concurrent.RejectedExecutionHandler
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.math.roundToInt
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

/**
 * Construction starts reloading stored tasks on the background executor, so the instance can be
 * used at once while earlier tasks are still being resumed.
 */
class UploadManager(context: Context, config: TDDiagConfig) {

    private val appId = config.appId
    private val appKey = config.appKey
    private val loggerAdapter = config.loggerAdapter
    private val importantLabels = config.importantLabels ?: emptySet()
    /**
     * One worker thread. Every read and write of taskMap runs in a block on this executor, which
     * keeps the plain HashMap consistent without locks. allowCoreThreadTimeOut in init lets the
     * thread exit after 10 s idle.
     */
    private val executor = ThreadPoolExecutor(1, 1, 10L, TimeUnit.SECONDS, LinkedBlockingQueue())
    /**
     * Runs UploadRunnable tasks and multipart part uploads one at a time, ordered by
     * comparePriority.
     */
    private val priorityExecutor: ThreadPoolExecutor
    /**
     * Keyed by taskKey and holds each task from acceptance until it is deleted. A key found here
     * makes upload() reject a new task with the same key.
     */
    private val taskMap = HashMap<String, UploadTask>()

    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }
    private val fuseLimiter by lazy { FuseLimiter(context, "upload_fuse", 10, 6, TimeUnit.HOURS) }
    /**
     * Null when config.countLimit is unset, which switches the count check off.
     */
    private val countLimiter by lazy {
        config.countLimit?.let {
            RateLimiter(context, "upload_count", it.first, it.second, TimeUnit.MILLISECONDS)
        }
    }
    /**
     * Daily byte quota for unmetered networks, taken from the first value of trafficQuota. It is
     * null when no quota is configured.
     */
    private val trafficLimiter by lazy {
        config.trafficQuota?.let {
            RateLimiter(context, "upload_traffic", it.first, 1, TimeUnit.DAYS)
        }
    }
    /**
     * Daily byte quota for metered networks, taken from the second value of trafficQuota.
     */
    private val meteredTrafficLimiter by lazy {
        config.trafficQuota?.let {
            RateLimiter(context, "upload_metered_traffic", it.second, 1, TimeUnit.DAYS)
        }
    }
    private val context: Context

    init {
        executor.allowCoreThreadTimeOut(true)
        // The queue is an unbounded PriorityBlockingQueue with initial capacity 11, so onRejected
        // is reached only after the executor has been shut down.
        priorityExecutor = ThreadPoolExecutor(1, 1, 10L, TimeUnit.SECONDS,
            PriorityBlockingQueue<Runnable>(11, Comparator { left, right -> comparePriority(left, right) }),
            RejectedExecutionHandler { runnable, _ -> onRejected(runnable) })
        priorityExecutor.allowCoreThreadTimeOut(true)
        this.context = context
        // Stored tasks are loaded off the calling thread. Both loaded and dropped tasks count
        // toward the total that is reported.
        executor.execute {
            try {
                val result = loadTasks(context, importantLabels)
                val loaded = result.tasks
                val dropped = result.droppedKeys
                LogUtil.i("tddiag.upMgr", "loaded task loaded=${loaded.size} dropped=${dropped.size}")
                if (dropped.isNotEmpty()) {
                    Reporter.report(
                        529, mapOf(
                            "task_id" to dropped,
                            "extra1" to 1
                        )
                    )
                }
                val total = loaded.size + dropped.size
                if (total > 0) {
                    Reporter.report(
                        528, mapOf(
                            "extra1" to total
                        )
                    )
                }
                if (loaded.isNotEmpty()) {
                    loaded.forEach {
                        // Tasks go into taskMap even when there is no network. They keep blocking
                        // duplicate keys until they finish, fail or the process restarts.
                        taskMap[it.taskKey!!] = it
                    }
                    if (!RequestUtil.isNetworkConnected(context)) {
                        LogUtil.i("tddiag.upMgr", "skip resume due to no network")
                        return@execute
                    }
                    loaded.forEach {
                        // retryCount is raised and saved before rescheduling, so the stored count
                        // covers every resume attempt.
                        it.retryCount++
                        it.save(context, false)
                        scheduleUpload(it)
                    }
                }
            } catch (e: Throwable) {
                // Rethrows when GlobalFlags.enabled is true or null. Only an explicit false
                // swallows and prints the error. The same rule is used in every executor block
                // below.
                if (GlobalFlags.enabled != false) {
                    throw e
                }
                e.printStackTrace()
            }
        }
    }

    /**
     * Takes a new task: a task with the key of one in progress fails at once as DUPLICATE_TASK.
     */
    fun upload(task: UploadTask, saveSync: Boolean) {
        // The key must be obtained before it is read, and clientInfo is captured now for the
        // start, finish and fail requests. The duplicate check runs on the executor, in order with
        // all other taskMap changes.
        task.obtainTaskKey()
        task.clientInfo = DiagnoseCore.clientInfo
        val key = task.taskKey!!
        executor.execute {
            if (taskMap.containsKey(key)) {
                LogUtil.i("tddiag.upMgr", "duplicate task=$key")
                task.listener?.let { mainHandler.post { it.onFailure(UploadLogFailReasonType.DUPLICATE_TASK) } }
                return@execute
            }
            taskMap[key] = task
            task.save(context, saveSync)
            scheduleUpload(task)
        }
    }

    /**
     * Ends a task that a limiter turned away. It sends no fail request and does not touch the fuse
     * limiter. Removal runs on the executor, while the listener and the report run right away.
     */
    fun onLimited(task: UploadTask, reason: Int) {
        LogUtil.i("tddiag.upMgr", "upload limit task=${task.taskKey} reason=$reason")
        executor.execute {
            try {
                taskMap.remove(task.taskKey)
                task.delete(context)
            } catch (e: Throwable) {
                if (GlobalFlags.enabled != false) {
                    throw e
                }
                e.printStackTrace()
            }
        }
        task.listener?.let { listener ->
            mainHandler.post {
                listener.onFailure(reason)
            }
        }
        Reporter.report(
            529, mapOf(
                "task_id" to (task.taskKey ?: ""),
                "extra1" to reason,
                "extra2" to (task.label ?: "")
            )
        )
    }

    /**
     * Tasks subject to limits must pass the fuse check (reason 2) and then the count limiter
     * (reason 3) before they are queued. Other tasks skip both checks.
     */
    private fun scheduleUpload(task: UploadTask) {
        if (task.shouldCheckLimit(importantLabels)) {
            val fuse = fuseLimiter
            // The window is expired only when the event count has reached bottomLine. For example,
            // if events is 10 and bottomLine is 10, the stale events are dropped, and the task is
            // fused only if events is still at least 10 afterwards.
            val fused = if (fuse.events >= fuse.bottomLine) {
                fuse.expireWindow(System.currentTimeMillis())
                fuse.events >= fuse.bottomLine
            } else {
                false
            }
            if (fused) {
                onLimited(task, 2)
                return
            }
            countLimiter?.let {
                if (!it.tryAcquire()) {
                    onLimited(task, 3)
                    return
                }
            }
        } else {
            // Calls the limiter with force = true and ignores the result, so tasks exempt from
            // limits are never held back here.
            countLimiter?.tryAcquire(force = true)
        }
        // Queued as an UploadRunnable, which ranks behind any waiting part uploads.
        priorityExecutor.execute(UploadRunnable(task))
    }

    /**
     * Sends the start request and stores the upload ticket and URL prefix on the task. It returns
     * true only when both are present. Every false path has already called onFail.
     */
    private fun start(task: UploadTask): Boolean {
        LogUtil.i("tddiag.upMgr", "onStart id=${task.taskKey}")
        task.listener?.let { mainHandler.post { it.onStart() } }
        val rsp = try {
            val req = UploadApi.buildStartRequest(task)
            UploadApi.send(req, appId, appKey, task.clientInfo!!, 0)
        } catch (e: IOException) {
            onFail(task, UploadLogFailReasonType.NET, "upload start failed $e")
            return false
        }
        // A positive server time from the response is passed to RequestUtil. A zero or negative
        // value leaves it unchanged.
        rsp.serverTime.takeIf { it > 0L }?.let {
            LogUtil.i("tddiag.upMgr", "setServerTime $it")
            RequestUtil.setServerTime(it)
        }
        return when (rsp.code) {
            LogTaskRetErrorCode.LOG_TASK_RET_SUCCESS -> {
                task.ticket = rsp.cosSecretInfo
                task.urlPrefix = rsp.uploadUrl
                if (task.ticket != null && !task.urlPrefix.isNullOrEmpty()) {
                    true
                } else {
                    onFail(task, UploadLogFailReasonType.COS_ERROR, "get ticket failed")
                    false
                }
            }
            LogTaskRetErrorCode.LOG_TASK_RET_AUTOLOG_UPPER_LIMIT -> {
                // A frequency limit does not touch the fuse limiter when the task is removed in
                // onFail.
                onFail(task, UploadLogFailReasonType.FREQUENCY_LIMIT, "label limited: '${task.label}'")
                false
            }
            else -> {
                onFail(task, UploadLogFailReasonType.NET, "upload start rsp: ${rsp.code} ${rsp.msg}")
                false
            }
        }
    }

    private fun upload(task: UploadTask, file: File) {
        // The object URL is the prefix from start plus the objectKey set in packLogs. Both upload
        // paths sign their requests against this URL.
        task.tmpPath = task.urlPrefix + task.objectKey
        val length = file.length()
        // files up to 10 MB go in a single request
        if (length <= 10485760L) {
            val ticket = task.ticket!!
            val tmpPath = task.tmpPath!!
            LogUtil.i("tddiag.cos", "start upload")
            val startTime = SystemClock.elapsedRealtime()
            // A TreeMap keeps the signed headers sorted by name for getAuthorization.
            val headers = TreeMap<String, String>()
            val uri = Uri.parse(tmpPath)
            val host = uri.host ?: throw IOException("Invalid url $tmpPath")
            val path = uri.path ?: throw IOException("Invalid url $tmpPath")
            val builder = Request.Builder().url(tmpPath)
            CosMultipartUploader.addHeader("Host", host, null, headers)
            CosMultipartUploader.addHeader("Content-Type", "application/zip", builder, headers)
            CosMultipartUploader.addHeader("Content-Length", file.length().toString(), builder, headers)
            CosMultipartUploader.addHeader(
                "Content-MD5",
                AlgorithmUtil.toBase64(AlgorithmUtil.getMd5(file)),
                builder,
                headers
            )
            builder.header("Authorization", CosMultipartUploader.getAuthorization("put", path, null, headers, ticket))
            if (!ticket.securityToken.isNullOrEmpty()) {
                builder.header("x-cos-security-token", ticket.securityToken!!)
            }
            // The body is the zip file itself, streamed as a PUT. Any non-2xx response throws, and
            // UploadRunnable turns that into onFail with NET.
            builder.put(RequestBody.create(null, file))
            val response = OkHttpClient.Builder()
                .connectTimeout(30L, TimeUnit.SECONDS)
                .readTimeout(60L, TimeUnit.SECONDS)
                .writeTimeout(60L, TimeUnit.SECONDS)
                .addInterceptor(RetryInterceptor(3))
                .build()
                .newCall(builder.build())
                .execute()
            response.use {
                if (!it.isSuccessful) {
                    val code = it.code()
                    val rsp = it.body()?.use { body -> body.string() }
                    throw IOException("simple upload error code=$code rsp=$rsp")
                }
                LogUtil.i(
                    "tddiag.cos",
                    "upload simple finish cost ${SystemClock.elapsedRealtime() - startTime}ms"
                )
            }
            onSuccess(task)
            return
        }
        // 5 MB parts
        task.partCount = (length.toFloat() / 5242880L).roundToInt()
        // A saved uploadId allows resuming: listParts recovers the etags already uploaded. Any
        // IOException there falls back to creating a new multipart upload.
        if (!task.uploadId.isNullOrEmpty()) {
            task.etagList = try {
                CosMultipartUploader.listParts(task.ticket!!, task.tmpPath!!, task.uploadId!!, task.partCount)
            } catch (e: IOException) {
                null
            }
        }
        // The new uploadId is saved before any part is sent, so a restart can resume this upload
        // instead of starting over.
        if (task.etagList == null) {
            val ticket = task.ticket!!
            val tmpPath = task.tmpPath!!
            LogUtil.i("tddiag.cos", "create multipart upload")
            val params = TreeMap<String, String>()
            val headers = TreeMap<String, String>()
            val url = "$tmpPath?uploads"
            CosMultipartUploader.putParam("uploads", "", params)
            val builder = Request.Builder().url(url)
            val uri = Uri.parse(tmpPath)
            val host = uri.host ?: throw IOException("Invalid url $tmpPath")
            val path = uri.path ?: throw IOException("Invalid url $tmpPath")
            CosMultipartUploader.addHeader("Host", host, null, headers)
            CosMultipartUploader.addHeader("Content-Type", "application/zip", builder, headers)
            CosMultipartUploader.addHeader("Content-Length", "0", builder, headers)
            builder.header("Authorization", CosMultipartUploader.getAuthorization("post", path, params, headers, ticket))
            if (!ticket.securityToken.isNullOrEmpty()) {
                builder.header("x-cos-security-token", ticket.securityToken!!)
            }
            builder.post(RequestBody.create(null, ""))
            val response = OkHttpClient.Builder()
                .addInterceptor(RetryInterceptor(3))
                .build()
                .newCall(builder.build())
                .execute()
            val uploadId = response.use {
                val rsp = it.body()?.use { body -> body.string() }
                if (!it.isSuccessful || rsp.isNullOrEmpty()) {
                    throw IOException("create multipart error code=${it.code()} rsp=$rsp")
                }
                val id = CosMultipartUploader.parseUploadId(rsp)
                LogUtil.i("tddiag.cos", "created id=$id")
                id
            }
            task.uploadId = uploadId
            task.save(context, false)
            task.etagList = arrayOfNulls(task.partCount)
        }
        val futures = ArrayList<Future<*>>()
        val done = AtomicBoolean(false)
        // Holding the futures lock while adding stops onPartDone from iterating the list, to
        // cancel it, while it is still being filled.
        synchronized(futures) {
            for (partNumber in 1..task.partCount) {
                val index = partNumber - 1
                // Parts that already have an etag are skipped. After a resume, only the missing
                // parts are queued.
                if (task.etagList!![index].isNullOrEmpty()) {
                    val start = index * 5242880L
                    // The range is half-open from start to end. For 3 parts of a 13 MB file, part
                    // 3 covers 10 MB up to the file length.
                    val end = if (partNumber == task.partCount) length else partNumber * 5242880L
                    val partName = partNumber.toString()
                    // submit wraps the part in a FutureTask, which is not an UploadRunnable, so
                    // comparePriority ranks it ahead of queued tasks.
                    futures.add(priorityExecutor.submit(Runnable {
                        try {
                            // Once done is set by a failure or by completion, parts still in the
                            // queue return without uploading.
                            if (done.get()) {
                                return@Runnable
                            }
                            val etag = CosMultipartUploader.uploadPart(
                                task.ticket!!,
                                task.tmpPath!!,
                                task.uploadId!!,
                                partName,
                                RandomAccessFile(file, "r").use {
                                    // Reads exactly this part's bytes into memory. With rounding,
                                    // the last part can reach just under 7.5 MB.
                                    ByteArray((end - start).toInt()).apply { it.seek(start); it.readFully(this) }
                                }
                            )
                            // The etag is saved after each part, then onPartDone reports progress
                            // or completes the upload.
                            task.etagList!![partNumber - 1] = etag
                            task.save(context, false)
                            onPartDone(futures, task, done, null)
                        } catch (e: Throwable) {
                            onPartDone(futures, task, done, e)
                        }
                    }))
                }
            }
        }
        // Covers the case where no part was queued, such as every etag being recovered by
        // listParts. Then this call completes the upload at once; otherwise it only posts
        // progress.
        onPartDone(futures, task, done, null)
    }

    /**
     * Sends the finish request once the file is stored, removes or keeps the task, records the
     * outcome in the fuse limiter, notifies the listener and reports the result.
     */
    fun onSuccess(task: UploadTask) {
        val id = task.taskKey!!
        LogUtil.i("tddiag.upMgr", "onSuccess id=$id")
        // An empty url means the storage upload was not yet recorded. It is then reported once,
        // the url is saved and the local zip is deleted. A later finish retry skips this step.
        if (task.url.isNullOrEmpty()) {
            Reporter.reportUpload(true, task, 0, "")
            task.url = task.tmpPath
            task.save(context, false)
            task.zipName?.let {
                File(it).delete()
            }
        }
        // Marks the start of the finish request so the report below can measure how long it took.
        task.finishStartTime = SystemClock.elapsedRealtime()
        val (success, msg) = try {
            val req = UploadApi.buildFinishRequest(task, loggerAdapter.pubKey)
            val resp = UploadApi.send(req, appId, appKey, task.clientInfo!!, 3)
            if (resp.code == LogTaskRetErrorCode.LOG_TASK_RET_SUCCESS) {
                Pair(true, "")
            } else {
                Pair(false, "${resp.code} ${resp.msg}")
            }
        } catch (e: IOException) {
            Pair(false, e.toString())
        }
        executor.execute {
            try {
                // A failed finish still drops the task when a listener exists, because the
                // listener gets onFailure(UNKNOWN) and no retry follows. Tasks without a listener
                // stay stored for retry.
                if (success || task.listener != null) {
                    taskMap.remove(id)
                    task.delete(context)
                }
                // Both successful and failed finish requests feed the fuse limiter, which
                // scheduleUpload consults.
                fuseLimiter.record(success)
            } catch (e: Throwable) {
                if (GlobalFlags.enabled != false) {
                    throw e
                }
                e.printStackTrace()
            }
        }
        task.listener?.let { listener ->
            if (success) {
                mainHandler.post {
                    listener.onSuccess()
                }
            } else {
                mainHandler.post {
                    listener.onFailure(UploadLogFailReasonType.UNKNOWN)
                }
            }
        }
        // upload_type is 1 when the multipart path ran, that is when partCount is above 0, and 0
        // for a single request.
        Reporter.report(
            515, mapOf(
                "status" to if (success) 1 else 0,
                "cost" to SystemClock.elapsedRealtime() - task.finishStartTime,
                "source" to Reporter.source(task.uploadType),
                "task_id" to task.taskKey.toString(),
                "upload_type" to if (task.partCount > 0) 1 else 0,
                "extra3" to task.retryCount,
                "extra4" to RequestUtil.cutTo(msg, 500)
            )
        )
    }

    /**
     * Handles a failed task. A retryable failure keeps the task saved and only records a fuse
     * failure. A final failure sends a fail request, deletes the task and its zip, and records a
     * fuse failure unless the reason is FREQUENCY_LIMIT.
     */
    fun onFail(task: UploadTask, @UploadLogFailReasonType reason: Int, msg: String) {
        val id = task.taskKey!!
        // A retryable task stays in taskMap and in storage, so init resumes it the next time the
        // manager is constructed.
        if (task.canRetry(reason)) {
            LogUtil.i("tddiag.upMgr", "onFail save for retry id=$id $msg")
            executor.execute {
                try {
                    fuseLimiter.record(false)
                } catch (e: Throwable) {
                    if (GlobalFlags.enabled != false) {
                        throw e
                    }
                    e.printStackTrace()
                }
            }
        } else {
            LogUtil.i("tddiag.upMgr", "onFail id=$id $msg")
            // Auto uploads send no fail request to the server.
            if (task.uploadType != UploadType.AUTO) {
                try {
                    val req = UploadApi.buildFailRequest(task, reason, msg)
                    UploadApi.send(req, appId, appKey, task.clientInfo!!, 0)
                } catch (e: IOException) {
                    // reporting the failure is best effort
                }
            }
            executor.execute {
                try {
                    taskMap.remove(id)
                    task.delete(context)
                    // FREQUENCY_LIMIT is left out here to match the note in start.
                    if (reason != UploadLogFailReasonType.FREQUENCY_LIMIT) {
                        fuseLimiter.record(false)
                    }
                } catch (e: Throwable) {
                    if (GlobalFlags.enabled != false) {
                        throw e
                    }
                    e.printStackTrace()
                }
            }
            // The zip is deleted only on a final failure. A retryable task keeps it, so packLogs
            // can reuse it.
            task.zipName?.let {
                File(it).delete()
            }
        }
        task.listener?.let { listener ->
            mainHandler.post {
                listener.onFailure(reason)
            }
        }
        // Reasons 2, 3 and 5 are the values scheduleUpload and UploadRunnable pass for the fuse,
        // count and traffic limits. They go to reportUploadLimited; all other reasons go to
        // reportUpload.
        if (reason != 2 && reason != 3 && reason != 5) {
            Reporter.reportUpload(false, task, reason, msg)
        } else {
            Reporter.reportUploadLimited(false, task, reason, msg)
        }
    }

    /**
     * Called after every part and once by upload itself. The done flag makes sure that only one
     * caller fails or completes the upload, even if errors and completions race.
     */
    fun onPartDone(futures: List<Future<*>>, task: UploadTask, done: AtomicBoolean, error: Throwable?) {
        if (error != null) {
            // Only the first error fails the task. cancel(false) drops queued parts without
            // interrupting a part already running.
            if (done.compareAndSet(false, true)) {
                synchronized(futures) {
                    futures.forEach { it.cancel(false) }
                }
                onFail(task, UploadLogFailReasonType.COS_ERROR, error.toString())
            }
            return
        }
        // Progress is the share of non-empty etags. For example, 2 of 3 parts gives 2 * 100 / 3 =
        // 66.
        val finished = task.etagList!!.count {
            !it.isNullOrEmpty()
        }
        val count = task.etagList!!.size
        if (finished < count) {
            task.listener?.let {
                mainHandler.post { it.onProgress(finished * 100 / count) }
            }
        } else if (done.compareAndSet(false, true)) {
            try {
                CosMultipartUploader.completeMultipartUpload(
                    task.ticket!!,
                    task.tmpPath!!,
                    task.uploadId!!,
                    task.etagList!!
                )
                onSuccess(task)
            } catch (e: IOException) {
                onFail(task, UploadLogFailReasonType.COS_ERROR, e.toString())
            }
        }
    }

    /**
     * Runs a task on priorityExecutor in order: pack the logs, check traffic, send start, then
     * upload. Any throwable in these steps ends the task with onFail and NET.
     */
    private inner class UploadRunnable(val task: UploadTask) : Runnable {
        override fun run() {
            try {
                val file = packLogs(this@UploadManager, task)
                if (file == null) {
                    onFail(task, UploadLogFailReasonType.NET, "no log file")
                    return
                }
                // Picks the metered or the unmetered daily quota from the current network. A null
                // limiter means no quota applies.
                val trafficLimit = if (RequestUtil.isNetworkMetered(context)) meteredTrafficLimiter else trafficLimiter
                if (trafficLimit != null && !trafficLimit.tryAcquire(file.length())) {
                    // Uses reason 5, which onFail reports through reportUploadLimited.
                    onFail(task, 5, "traffic limited")
                    return
                }
                if (!start(task)) {
                    return
                }
                upload(task, file)
            } catch (e: Throwable) {
                onFail(task, UploadLogFailReasonType.NET, e.toString())
            }
        }
    }

    companion object {
        val taskCounter = AtomicInteger(0)

        // parts of a running upload go before tasks that have not started yet
        private fun comparePriority(left: Runnable, right: Runnable): Int {
            // PriorityBlockingQueue takes the smallest element first. Part FutureTasks rank 0 and
            // UploadRunnable ranks 1, so parts of a running upload go before tasks that have not
            // started.
            val leftRank = if (left is UploadRunnable) 1 else 0
            val rightRank = if (right is UploadRunnable) 1 else 0
            return leftRank - rightRank
        }

        private fun onRejected(runnable: Runnable) {
            LogUtil.i("tddiag.upMgr", "upload rejected $runnable")
        }

        /**
         * Uses external cache when it is writable, otherwise internal cache, and creates the
         * tddiag_tmp subfolder if it is missing.
         */
        private fun getAvailCacheDir(context: Context): File {
            val dir = context.externalCacheDir?.takeIf { it.canWrite() } ?: context.cacheDir
            return File(dir, "tddiag_tmp").also { it.mkdirs() }
        }

        /**
         * Returns the zip for the task, or null when no log files are found. It throws when
         * nothing fits the size limit or writing fails. A new zip resets the multipart state and
         * saves the task.
         */
        private fun packLogs(manager: UploadManager, task: UploadTask): File? {
            // A zip left from an earlier attempt is reused as long as its file still exists, which
            // lets a resumed multipart upload keep matching the same bytes.
            task.zipName?.takeIf { it.isNotEmpty() }?.let {
                val zipFile = File(it)
                if (zipFile.isFile) {
                    task.zipSize = zipFile.length()
                    return zipFile
                }
            }
            val files = ArrayList<File>()
            if (task.endTimestamp - System.currentTimeMillis() / 1000 > -15 * 60) { // range ends less than 15 mins ago, flush pending logs
                // Broadcasts a flush, then pauses 500 ms before the log files are listed.
                DiagnoseReceiver.post(manager.context, Intent("com.tencent.tddiag.ACTION_FLUSH_LOG"))
                Thread.sleep(500)
            }
            files.addAll(
                manager.loggerAdapter.getLogFiles(
                    task.startTimestamp,
                    task.endTimestamp,
                    task.includeCache
                ) ?: emptyList()
            )
            task.extraPathList?.takeIf { it.isNotEmpty() }?.let {
                files.addAll(it.map(::File))
            }
            if (files.isEmpty()) {
                return null
            }
            // 500 MB is the default cap. Metered networks cut it to 200 MB unless it is a pull task.
            // A task limit applies only when it is positive and below this cap.
            var sizeLimit = 500L shl 20
            if (task.uploadType != UploadType.PULL && RequestUtil.isNetworkMetered(manager.context)) {
                sizeLimit = 200L shl 20
            }
            // Example: on a metered network for a non-pull task, a task limit of 100 MB becomes
            // the cap. A limit of 300 MB or 0 leaves the cap at 200 MB.
            task.sizeLimit.takeIf { it in 1 until sizeLimit }?.let { sizeLimit = it }
            val context = manager.context
            // pack
            val list = ArrayList<PackingHelper.FileEntry>()
            for (file in files) {
                // Entries are named relative to the parent of each top-level file. A top-level
                // folder /a/logs therefore yields entry names like logs/x.log.
                val base = "${file.parentFile?.absolutePath ?: ""}/"
                if (!file.canRead()) {
                    LogUtil.i("tddiag.pack", "can not read ${file.absolutePath}")
                    continue
                }
                when {
                    file.isFile -> list.add(PackingHelper.FileEntry(file, base))
                    file.isDirectory -> file.listFiles()?.forEach {
                        when {
                            !it.canRead() -> LogUtil.i("tddiag.pack", "can not read ${it.absolutePath}")
                            it.isFile -> list.add(PackingHelper.FileEntry(it, base))
                            // Deeper levels are added by PackingHelper.collect with the same base,
                            // so their entry names keep the full relative path.
                            it.isDirectory -> it.listFiles()?.forEach { child ->
                                PackingHelper.collect(child, base, list)
                            }
                            else -> LogUtil.i("tddiag.pack", "Invalid file type ${it.absolutePath}")
                        }
                    }
                    else -> LogUtil.i("tddiag.pack", "Invalid file type ${file.absolutePath}")
                }
            }
            // The first pass only checks whether the total goes over the cap and stops early if it
            // does.
            var total = 0L
            for (fileEntry in list) {
                total += fileEntry.size
                if (total > sizeLimit) {
                    break
                }
            }
            // Entries are sorted by FileEntry's own ordering, and the longest prefix that fits is
            // kept. Example: cap 200, sorted sizes 120, 50, 60 give totals 120, 170 and then 230,
            // so the last file is dropped.
            if (total > sizeLimit) {
                list.sort()
                total = 0
                for (i in list.indices) {
                    total += list[i].size
                    if (total > sizeLimit) {
                        LogUtil.i("tddiag.pack", "skip ${list.size - i} files due to too large")
                        list.subList(i, list.size).clear()
                        break
                    }
                }
            }
            // If even the first entry after sorting is over the cap, nothing remains and packing
            // fails. The runnable then reports this as NET.
            if (list.isEmpty()) {
                LogUtil.i("tddiag.pack", "nothing packed")
                throw IllegalStateException("nothing packed, limit=$sizeLimit")
            }
            // write
            val zipFile = File(
                getAvailCacheDir(context),
                "${System.currentTimeMillis()}_${(Math.random() * Int.MAX_VALUE).toInt()}.zip"
            )
            // On any failure while writing, the partial zip is deleted and the error goes up to
            // UploadRunnable.
            try {
                ZipOutputStream(BufferedOutputStream(FileOutputStream(zipFile))).use {
                    list.forEach { fileEntry ->
                        check(fileEntry.path.startsWith(fileEntry.basePath)) { "base not match" }
                        // The check above keeps entry names relative to the base. Example:
                        // /a/logs/x.log with base /a/ becomes logs/x.log.
                        val path = fileEntry.path.substring(fileEntry.basePath.length)
                        LogUtil.d("tddiag.pack", "put path=$path")
                        val entry = ZipEntry(path)
                        entry.time = fileEntry.lastModified
                        entry.size = fileEntry.size
                        it.putNextEntry(entry)
                        FileInputStream(fileEntry.file).use { fis ->
                            fis.copyTo(it)
                        }
                        it.closeEntry()
                    }
                }
            } catch (e: Exception) {
                if (zipFile.exists()) {
                    zipFile.delete()
                }
                throw e
            }
            task.zipName = zipFile.absolutePath
            val guid = task.clientInfo!!.guid
            val date = CosMultipartUploader.timeFormat.format(Calendar.getInstance().time)
            // Example: guid abcdef123 gives abcde, guid abc stays abc, and a null guid gives the
            // text null.
            val shortGuid = if (guid != null && guid.length > 5) guid.substring(0, 5) else guid ?: "null"
            task.objectKey = "TDOSLog_${date}_${shortGuid}_${(Math.random() * 100000).toInt()}.zip"
            // A new zip needs a new multipart upload, so any old uploadId and its parts are cleared
            // before the task is saved.
            task.uploadId = null
            task.etagList = null
            // zipSize is saved together with the cleared uploadId and etags, so a restart sees the
            // new zip's state.
            task.zipSize = zipFile.length()
            task.save(manager.context, false)
            return zipFile
        }
    }
}
