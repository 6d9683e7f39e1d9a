/*
 * Upload status codes: 0 unknown, 1 start, 2 success, 3 failed.
 */
package com.tencent.tddiag.protocol

internal annotation class UploadStatus {
    companion object {
        const val UNKNOWN = 0

        const val START = 1

        const val SUCCESS = 2

        const val FAILED = 3
    }
}
