package com.tencent.tddiag.protocol

import com.google.gson.annotations.SerializedName

// 染色guid命令
internal class ColorStateLongTerm {
    // 染色guid是否生效
    @SerializedName("is_color_guid_long_term")
    var enabled = false
    // 染色等级
    @LogLevel
    @SerializedName("color_level")
    var level: Int = 0
}
