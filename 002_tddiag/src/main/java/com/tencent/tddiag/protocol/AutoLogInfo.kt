/*
 * Auto-log report body: a label, an optional summary, and ExtQueryInfo entries sent as
 * index_map_infos.
 */
package com.tencent.tddiag.protocol

import com.google.gson.annotations.SerializedName

internal class AutoLogInfo(
        var label: String,
        var summary: String?,
        @SerializedName("index_map_infos") var queryInfoList: List<ExtQueryInfo>?
)
