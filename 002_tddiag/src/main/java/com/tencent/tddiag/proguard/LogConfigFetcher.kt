/*
 * Builds a log-config request from the client details, signs its JSON body with the app id and
 * key, posts it to the config service and parses the reply into RspGetLogConfig. Both the request
 * and the raw reply are logged.
 */
package com.tencent.tddiag.proguard

import com.google.gson.JsonSyntaxException
import com.tencent.tddiag.protocol.ClientInfo
import com.tencent.tddiag.protocol.ReqGetLogConfig
import com.tencent.tddiag.protocol.RspGetLogConfig
import com.tencent.tddiag.util.LogUtil
import com.tencent.tddiag.util.RequestUtil

internal object LogConfigFetcher {

  fun fetchLogConfig(
    appId: String,
    appKey: String,
    clientInfo: ClientInfo,
    isColorState: Boolean,
    version: String
  ): RspGetLogConfig {
    val reqGetLogConfig = ReqGetLogConfig().apply {
      this.clientInfo = clientInfo
      this.isColorState = isColorState
      this.seq = RequestUtil.generateSequence()
      this.timestamp = RequestUtil.getServerTime()
      this.version = version
    }

    val reqJson = RequestUtil.toJson(reqGetLogConfig)
    // The signature is computed over the exact JSON string that is posted, so reqJson must not
    // change after this line.
    val signHeader = RequestUtil.generateSignature(appId, appKey, reqJson)
    LogUtil.i("tddiag.config", "getLogConfig req=$reqJson")
    val rawRsp = RequestUtil.postRequest(
      "log_config/trpc.rconfig.log_task_svr.GetLogConfigService/GetLogConfig",
      signHeader,
      reqJson
    )
    LogUtil.i("tddiag.config", "getLogConfig rsp=$rawRsp")
    return try {
      RequestUtil.fromJson(rawRsp, RspGetLogConfig::class.java)
    } catch (ex: JsonSyntaxException) {
      // Rethrows with the raw reply appended, so the log shows the text that failed to parse.
      throw JsonSyntaxException(ex.message + " rsp=" + rawRsp)
    }
  }
}
