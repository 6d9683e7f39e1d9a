/*
 * Wraps the reply's list of pull commands, which is null when absent.
 */
package com.tencent.tddiag.protocol

import com.google.gson.annotations.SerializedName

internal class PullLogInfo {
    @SerializedName("pull_cmd_infos")
    var cmdInfos: List<PullLogCmdDetail>? = null
}
