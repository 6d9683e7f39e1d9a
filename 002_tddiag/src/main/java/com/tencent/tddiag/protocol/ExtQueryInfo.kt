/*
 * Query entry for auto-log reports. The constructor passes each value through RequestUtil.cutTo,
 * with 128 for the key and source and 512 for extInfo and jumpUrl.
 */
package com.tencent.tddiag.protocol

import com.google.gson.annotations.SerializedName
import com.tencent.tddiag.util.RequestUtil

internal class ExtQueryInfo(queryKey: String, source: String, extInfo: String? = null, jumpUrl: String? = null) {

    @SerializedName("index_key")
    val queryKey = RequestUtil.cutTo(queryKey, 128)
    val source = RequestUtil.cutTo(source, 128)
    @SerializedName("ext_info")
    val extInfo: String? = extInfo?.let {
        RequestUtil.cutTo(it, 512)
    }
    @SerializedName("jump_url")
    val jumpUrl: String? = jumpUrl?.let {
        RequestUtil.cutTo(it, 512)
    }
}
