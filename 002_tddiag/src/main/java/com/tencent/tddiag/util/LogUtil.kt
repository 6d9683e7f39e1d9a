package com.tencent.tddiag.util

import com.tencent.tddiag.proguard.DiagnoseCore

/**
 * The library's own diagnose log, written through the LoggerAdapter that the app handed to
 * DiagnoseCore.init; nothing is written before that.
 */
internal object LogUtil {

    /**
     * d and i both end in e with no throwable, so every level reaches the same printDiagnoseLog.
     */
    fun d(tag: String, msg: String) = i(tag, msg)

    fun i(tag: String, msg: String) = e(tag, msg, null)

    fun e(tag: String, msg: String, tr: Throwable?) {
        DiagnoseCore.config?.loggerAdapter?.printDiagnoseLog(tag, msg, tr)
    }
}
