/*
 * Flushes the app's logger through DiagnoseCore's config; before init it does nothing.
 */
package com.tencent.tddiag.proguard

internal class FlushLogTask : Runnable {
    override fun run() {
        DiagnoseCore.config?.loggerAdapter?.flushLog()
    }
}
