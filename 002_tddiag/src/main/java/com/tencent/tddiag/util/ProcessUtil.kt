package com.tencent.tddiag.util

import android.app.Application
import com.tencent.tddiag.proguard.DiagnoseCore

/**
 * Usable only after DiagnoseCore.init sets context. Application.getProcessName needs API 28.
 */
internal object ProcessUtil {

    /**
     * True in the app's main process, whose name is the package name.
     */
    val isHostProcess: Boolean
        get() = Application.getProcessName() == DiagnoseCore.context.packageName
}
