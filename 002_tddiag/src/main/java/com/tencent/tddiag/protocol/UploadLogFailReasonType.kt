package com.tencent.tddiag.protocol

internal annotation class UploadLogFailReasonType {
    companion object {
        /**
         * Negative codes come from checks on the client side; zero and positive codes describe
         * upload failures.
         */
        const val LOCAL_RULE_LIMIT = -4 // 本地原因导致失败
        const val UPDATE_STATUS_FAILED = -3 // 上传状态请求失败
        const val FREQUENCY_LIMIT = -2 // 频率限制
        const val DUPLICATE_TASK = -1 // 相同的上传失败
        const val UNKNOWN = 0 // 未知原因
        const val NET = 1 // 网络原因
        const val FILE_TOO_LARGE = 2 // 文件夹大小过大
        const val ZIP = 3 // 打包压缩错误
        const val COS_ERROR = 4 // COS上传出错
        const val NO_LOG = 5 // 没有日志文件
        const val OTHER = 10 // 其它原因
    }
}
