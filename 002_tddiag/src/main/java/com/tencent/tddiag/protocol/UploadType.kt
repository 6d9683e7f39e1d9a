/*
 * Upload type codes: 0 unknown, 1 pull, 2 PICK, 3 automatic.
 */
package com.tencent.tddiag.protocol

internal annotation class UploadType {
    companion object {
        const val UNKNOWN = 0
        // 拉日志
        const val PULL = 1
        const val PICK = 2
        // 自动上报
        const val AUTO = 3
    }
}
