/*
 * Color section of the config reply: a reset flag plus optional ColorCmdDetail and
 * ColorStateLongTerm objects, which are null when absent.
 */
package com.tencent.tddiag.protocol

import com.google.gson.annotations.SerializedName

internal class ColorInfo {
    // 是否需要重置染色等级
    @SerializedName("reset_color_level")
    var resetColorLevel = false
    // 染色信息
    @SerializedName("color_cmd")
    var colorCmd: ColorCmdDetail? = null
    // 染色guid命令
    @SerializedName("color_state_long_term")
    var colorStateLongTerm: ColorStateLongTerm? = null
}
