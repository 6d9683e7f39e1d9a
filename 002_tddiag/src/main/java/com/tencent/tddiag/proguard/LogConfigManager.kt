/*
 * Keeps a per-client diagnostic log configuration in step with a server. At construction it
 * restores saved coloring state, then fetches a new config when the throttle window allows. It
 * applies the coloring level and starts pull uploads from the reply. State lives in a private
 * SharedPreferences file: version, next-check time and handled pull ids are keyed by client guid,
 * while the coloring records are shared by all clients. Fetch and apply work runs on the injected
 * executor and needs the init load task to have set shortTermColorState first. After applying, it
 * acknowledges handled commands to the server and updates the reference server time.
 */
package com.tencent.tddiag.proguard

import android.content.Context
import android.os.SystemClock
import com.google.gson.JsonSyntaxException
import com.tencent.tddiag.protocol.ClientInfo
import com.tencent.tddiag.protocol.ColorCmdDetail
import com.tencent.tddiag.protocol.ColorLogCmdInfo
import com.tencent.tddiag.protocol.ColorStateLongTerm
import com.tencent.tddiag.protocol.LogLevel
import com.tencent.tddiag.protocol.LogTaskRetErrorCode
import com.tencent.tddiag.protocol.PullLogCmdInfo
import com.tencent.tddiag.protocol.ReqUpdateLogConfigStatus
import com.tencent.tddiag.protocol.RspGetLogConfig
import com.tencent.tddiag.protocol.RspUpdateLogConfigStatus
import com.tencent.tddiag.protocol.UploadType
import com.tencent.tddiag.upload.UploadTask
import com.tencent.tddiag.util.LogUtil
import com.tencent.tddiag.util.ProcessUtil
import com.tencent.tddiag.util.RequestUtil
import java.io.IOException
import java.util.concurrent.Executor
import kotlin.math.min

internal class LogConfigManager(
    private val context: Context,
    private val appId: String,
    private val appKey: String,
    private val executor: Executor
) {
    /**
     * Opened lazily, so the first access happens inside the executor task queued by init rather
     * than in the constructor.
     */
    private val prefs = lazy {
        context.getSharedPreferences("tddiag_config_record", Context.MODE_PRIVATE)
    }

    /**
     * Short-term coloring from a time-limited command; a disabled state always carries level 7, so
     * it never lowers the min taken with the long-term level.
     */
    private lateinit var shortTermColorState: ColorState

    init {
        // Loading runs on the executor, so construction does no disk reads.
        executor.execute {
            noCatch {
                loadColorState()
            }
        }
    }


    /**
     * Rebuilds the coloring level from the two saved JSON records and treats a wrong stored type
     * or malformed JSON as an absent record.
     */
    private fun loadColorState() {
        LogUtil.i(TAG, "load color info")
        val cmdDetail = try {
            prefs.value.getString(KEY_COLOR_INFO, null)?.let {
                RequestUtil.fromJson(it, ColorCmdDetail::class.java)
            }
        } catch (e: ClassCastException) {
            LogUtil.e(TAG, "parse colorInfo error", e)
            null
        } catch (e: JsonSyntaxException) {
            LogUtil.e(TAG, "parse colorInfo error", e)
            null
        }

        // The short-term record counts only while server time is before its endTimestamp, so an
        // expired saved command falls back to disabled.
        shortTermColorState = if (validator.isColorCmdValid(cmdDetail))
            ColorState(true, cmdDetail!!.level)
        else
            ColorState(false, 7)

        val longState = try {
            prefs.value.getString(KEY_COLOR_LONG, null)?.let {
                RequestUtil.fromJson(it, ColorStateLongTerm::class.java)
            }
        } catch (e: ClassCastException) {
            LogUtil.e(TAG, "parse colorLong error", e)
            null
        } catch (e: JsonSyntaxException) {
            LogUtil.e(TAG, "parse colorLong error", e)
            null
        }

        val longTermColorState = if (validator.isLongTermValid(longState))
            ColorState(true, longState!!.level)
        else
            ColorState(false, 7)

        // The lower of the two levels wins, e.g. short-term enabled at 3 and long-term disabled at
        // 7 gives 3.
        if (shortTermColorState.colorEnabled || longTermColorState.colorEnabled) {
            val level = min(shortTermColorState.colorLevel, longTermColorState.colorLevel)
            LogUtil.i(TAG, "set color level=$level")
            DiagnoseCore.setColorLevel(level, false)
            // Only the host process reports the restored coloring, which keeps the 544 report to
            // one process.
            if (ProcessUtil.isHostProcess) {
                Reporter.report(544, mapOf("status" to 1))
            }
        } else {
            LogUtil.i(TAG, "no valid color info")
            // Neither record is valid, so both are dropped and later loads start clean.
            prefs.value.edit()
                .remove(KEY_COLOR_INFO)
                .remove(KEY_COLOR_LONG)
                .apply()
        }
    }


    /**
     * Returns false only when throttled and true once a fetch is queued, even if that task later
     * skips for lack of network; force bypasses the throttle.
     */
    fun requestUpdate(clientInfo: ClientInfo, force: Boolean, source: Int): Boolean {
        if (!force) {
            val nextCheck = try {
                // A missing key gives 0, which never satisfies nextCheck > now, so the first call
                // always proceeds.
                prefs.value.getLong(KEY_NEXT_CHECK_PREFIX + clientInfo.guid, 0L)
            } catch (e: ClassCastException) {
                0L
            }
            val now = RequestUtil.getServerTime()
            // skip while the next check is still ahead and at most one day away
            if (nextCheck - INTERVAL_MIN <= now && nextCheck > now) {
                LogUtil.i(TAG, "skip update due to interval too short")
                return false
            }
        }

        // Taken before queueing, so the reported cost includes time spent waiting on the executor.
        val start = SystemClock.elapsedRealtime()
        executor.execute {
            noCatch {
                try {
                    if (!RequestUtil.isNetworkConnected(context)) {
                        LogUtil.i(TAG, "skip update due to no network")
                        // Nothing is written here, so the next non-forced call is not throttled by
                        // this skip.
                        return@execute
                    }
                    // "0" is sent as the version when this guid has never been updated.
                    val version = try {
                        prefs.value.getString(KEY_VERSION_PREFIX + clientInfo.guid, "0")!!
                    } catch (e: ClassCastException) {
                        "0"
                    }
                    LogUtil.i(TAG, "update version=$version")

                    val rsp = LogConfigFetcher.fetchLogConfig(appId, appKey, clientInfo, shortTermColorState.colorEnabled, version)

                    val cost = SystemClock.elapsedRealtime() - start
                    // Any non-success code goes down the server-error path with the code and
                    // message as the reason.
                    if (rsp.code == LogTaskRetErrorCode.LOG_TASK_RET_SUCCESS) {
                        applyConfig(rsp, clientInfo, cost, source)
                    } else {
                        onUpdateFailed(CODE_ERROR_SERVER, clientInfo, cost, source, "${rsp.code} ${rsp.msg}")
                    }

                } catch (e: IOException) {
                    LogUtil.e(TAG, "getLogConfig error", e)
                    val cost = SystemClock.elapsedRealtime() - start
                    onUpdateFailed(CODE_ERROR_NETWORK, clientInfo, cost, source, e.toString())
                } catch (e: JsonSyntaxException) {
                    LogUtil.e(TAG, "getLogConfig error", e)
                    val cost = SystemClock.elapsedRealtime() - start
                    onUpdateFailed(CODE_ERROR_JSON, clientInfo, cost, source, e.toString())
                }
            }
        }
        return true
    }

    /**
     * Saves the new version and the server-chosen next check time (serverTime + reqInterval)
     * before acting on the reply's commands.
     */
    private fun applyConfig(rsp: RspGetLogConfig, clientInfo: ClientInfo, cost: Long, source: Int) {
        prefs.value.edit()
            .putString(KEY_VERSION_PREFIX + clientInfo.guid, rsp.version)
            .putLong(KEY_NEXT_CHECK_PREFIX + clientInfo.guid, rsp.serverTime + rsp.reqInterval)
            .apply()

        val colorCmdInfo: ColorLogCmdInfo?
        val wasColored = shortTermColorState.colorEnabled || prefs.value.contains(KEY_COLOR_LONG)
        // A reset takes precedence over any colorCmd, clears only the short-term record, and sends
        // no acknowledgement for coloring.
        if (rsp.colorInfo?.resetColorLevel == true) {
            LogUtil.i(TAG, "onUpdate reset color level")
            shortTermColorState = ColorState(false, 7)
            prefs.value.edit()
                .remove(KEY_COLOR_INFO)
                .apply()
            colorCmdInfo = null
        } else if (rsp.colorInfo?.colorCmd != null) {
            val colorCmd = rsp.colorInfo!!.colorCmd!!
            // An expired command is still acknowledged below through its taskId; only the local
            // state is disabled.
            if (validator.isColorCmdValid(colorCmd)) {
                LogUtil.i(TAG, "onUpdate colorCmd level=${colorCmd.level}")
                shortTermColorState = ColorState(true, colorCmd.level)
                val content = RequestUtil.toJson(colorCmd)
                prefs.value.edit()
                    .putString(KEY_COLOR_INFO, content)
                    .apply()
            } else {
                LogUtil.i(TAG, "onUpdate colorCmd expired")
                shortTermColorState = ColorState(false, 7)
                prefs.value.edit()
                    .remove(KEY_COLOR_INFO)
                    .apply()
            }
            colorCmdInfo = ColorLogCmdInfo(colorCmd.taskId)
        } else {
            colorCmdInfo = null
        }

        // A reply without enabled long-term info removes the saved long-term record, so long-term
        // coloring lasts only while the server keeps sending it.
        val longTermColorState =
            if (rsp.colorInfo?.colorStateLongTerm?.enabled == true) {
                LogUtil.i(TAG, "onUpdate long term colored, level=${rsp.colorInfo!!.colorStateLongTerm!!.level}")
                val colorLong = rsp.colorInfo!!.colorStateLongTerm!!
                val colorState = ColorState(true, colorLong.level)
                val content = RequestUtil.toJson(colorLong)
                prefs.value.edit()
                    .putString(KEY_COLOR_LONG, content)
                    .apply()
                colorState
            } else {
                LogUtil.i(TAG, "onUpdate not long term colored")
                val colorState = ColorState(false, 7)
                prefs.value.edit()
                    .remove(KEY_COLOR_LONG)
                    .apply()
                colorState
            }

        // When both states are disabled, a level lowered earlier is set back with 7, which leaves
        // the logger's own level.
        if (shortTermColorState.colorEnabled || longTermColorState.colorEnabled) {
            // E.g. short-term level 4 and long-term level 2 gives 2.
            val level = min(shortTermColorState.colorLevel, longTermColorState.colorLevel)
            LogUtil.i(TAG, "set color level=$level")
            DiagnoseCore.setColorLevel(level, true)
        } else if (wasColored) {
            LogUtil.i(TAG, "set color level=7")
            DiagnoseCore.setColorLevel(7, true)
        }

        val logInfos: MutableList<PullLogCmdInfo>?
        if (!rsp.pullLogInfo?.cmdInfos.isNullOrEmpty()) {
            val cmds = rsp.pullLogInfo!!.cmdInfos
            LogUtil.i(TAG, "onUpdate logCmd size=${cmds!!.size}")

            LogUtil.i(TAG, "load log infos")
            // Task ids of this guid that were uploaded on earlier replies; an unreadable stored
            // value is deleted and treated as empty.
            val handled = HashSet<String>()
            try {
                prefs.value.getStringSet(KEY_LOG_CMD_INFO_PREFIX + clientInfo.guid, null)?.let {
                    handled.addAll(it)
                }
            } catch (e: ClassCastException) {
                LogUtil.e(TAG, "parse logInfo error", e)
                prefs.value.edit()
                    .remove(KEY_LOG_CMD_INFO_PREFIX + clientInfo.guid)
                    .apply()
            }

            val resHandled = HashSet<String>()

            logInfos = mutableListOf()
            // Only indices 0 to 4 (REQ_LOG_CMD_LIMIT) can upload, yet every id is recorded and
            // acknowledged; with 7 commands, the sixth and seventh are stored as handled, so later
            // replies skip them.
            cmds.forEachIndexed { index, info ->
                val id = info.taskId.toString()
                if (index < REQ_LOG_CMD_LIMIT) {
                    if (!handled.contains(id)) {
                        LogUtil.i(TAG, "upload by pull id=$id")
                        info.endTimestamp += 3600L // extend the end time by one hour
                        DiagnoseCore.uploadLog(UploadTask().apply {
                            uploadType = UploadType.PULL
                            taskId = info.taskId
                            startTimestamp = info.startTimestamp
                            endTimestamp = info.endTimestamp
                            extraPathList = info.pathList
                            includeCache = true
                        }, false)
                    } else {
                        LogUtil.i(TAG, "skip handled id=$id")
                    }
                } else {
                    LogUtil.i(TAG, "out of limit id=$id")
                }
                resHandled.add(id)
                logInfos.add(PullLogCmdInfo(info.taskId))
            }
            // The set is replaced with this reply's ids, so ids missing from the reply are
            // forgotten and would upload again if sent later.
            prefs.value.edit()
                .putStringSet(KEY_LOG_CMD_INFO_PREFIX + clientInfo.guid, resHandled)
                .apply()
        } else {
            logInfos = null
        }

        LogUtil.i(TAG, "update success color=${colorCmdInfo != null} log=${logInfos != null}")

        // The status request is sent only when there is something to acknowledge.
        if (colorCmdInfo != null || logInfos != null) {
            val status = ReqUpdateLogConfigStatus().apply {
                this.clientInfo = clientInfo
                this.seq = RequestUtil.generateSequence()
                this.timestamp = RequestUtil.getServerTime()
                this.colorLogCmdInfo = colorCmdInfo
                this.pullLogCmdInfos = logInfos
            }
            // The parsed response is not used, and network or JSON errors are only logged, so the
            // success report below is sent either way.
            try {
                val statusReq = RequestUtil.toJson(status)
                val headers = RequestUtil.generateSignature(appId, appKey, statusReq)
                LogUtil.i(TAG_CONFIG, "updateLogConfigStatus req=$statusReq")
                val statusRspBody = RequestUtil.postRequest(SERVICE_UPDATE, headers, statusReq)
                LogUtil.i(TAG_CONFIG, "updateLogConfigStatus rsp=$statusRspBody")
                RequestUtil.fromJson(statusRspBody, RspUpdateLogConfigStatus::class.java)
            } catch (e: IOException) {
                LogUtil.e(TAG_CONFIG, "updateLogConfigStatus error", e)
            } catch (e: JsonSyntaxException) {
                LogUtil.e(TAG_CONFIG, "updateLogConfigStatus error", e)
            }
            // extra2 flags a coloring acknowledgement and extra3 counts the pull commands
            // acknowledged, including those past the limit.
            Reporter.report(512, mapOf(
                "status" to 1, "cost" to cost, "source" to source, "extra1" to 0, "extra2" to if (colorCmdInfo == null) 0 else 1, "extra3" to (logInfos?.size ?: 0)
            ))
        }

        // Done last, so the status request above still used the previous server time; a zero or
        // negative value leaves it unchanged.
        if (rsp.serverTime > 0) {
            LogUtil.i(TAG, "setServerTime ${rsp.serverTime}")
            RequestUtil.setServerTime(rsp.serverTime)
        }
    }

    /**
     * Sets the next check to now + 360, which is inside the one-day window, so non-forced calls
     * skip for 360 seconds after a failure.
     */
    private fun onUpdateFailed(code: Int, clientInfo: ClientInfo, cost: Long, source: Int, reason: String) {
        LogUtil.i(TAG, "update fail")
        prefs.value.edit()
            .putLong(KEY_NEXT_CHECK_PREFIX + clientInfo.guid, RequestUtil.getServerTime() + INTERVAL_FAILED)
            .apply()
        Reporter.report(512, mapOf(
            "status" to 0, "cost" to cost, "source" to source, "extra1" to code, "extra2" to 0, "extra3" to 0,
            "extra4" to RequestUtil.cutTo(reason, REASON_LEN)
        ))
    }

    class ColorState(
        val colorEnabled: Boolean,
        @LogLevel
        val colorLevel: Int
    )

    /**
     * Short-term validity depends only on server time against endTimestamp; long-term validity
     * depends only on the enabled flag and has no expiry check.
     */
    class ColorValidator {
        fun isColorCmdValid(cmdDetail: ColorCmdDetail?): Boolean {
            return cmdDetail?.let {
                RequestUtil.getServerTime() < it.endTimestamp
            } ?: false
        }

        fun isLongTermValid(longState: ColorStateLongTerm?): Boolean {
            return longState?.enabled == true
        }
    }

    companion object {
        private const val TAG = "tddiag.cfgMgr"
        private const val TAG_CONFIG = "tddiag.config"

        private const val SERVICE_UPDATE = "log_config/trpc.rconfig.log_task_svr.UploadLogStatusService/UpdateLogConfigStatus"

        private const val KEY_NEXT_CHECK_PREFIX = "next_check_"
        private const val KEY_VERSION_PREFIX = "version_"
        private const val KEY_LOG_CMD_INFO_PREFIX = "logInfo_"

        private const val KEY_COLOR_INFO = "colorInfo"
        private const val KEY_COLOR_LONG = "colorLong"

        /**
         * Also the throttle window length: a stored next check more than this far ahead of now
         * does not block an update.
         */
        private const val INTERVAL_MIN = 86400L
        private const val INTERVAL_FAILED = 360L
        private const val REASON_LEN = 500

        private const val CODE_ERROR_NETWORK = 1
        private const val CODE_ERROR_SERVER = 2
        private const val CODE_ERROR_JSON = 3

        private const val REQ_LOG_CMD_LIMIT = 5 // per time

        /**
         * One shared instance, used both when loading saved state and when applying replies.
         */
        internal val validator = ColorValidator()
    }

}
