/*
 * Log task return codes: 0 for success and 1000 for the auto-log upper limit.
 */
package com.tencent.tddiag.protocol

internal annotation class LogTaskRetErrorCode {
    companion object {
        const val LOG_TASK_RET_SUCCESS = 0
        const val LOG_TASK_RET_AUTOLOG_UPPER_LIMIT = 1000
    }
}
