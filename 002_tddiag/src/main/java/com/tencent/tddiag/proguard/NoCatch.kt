package com.tencent.tddiag.proguard

/**
 * Runs block; what it throws is rethrown unless GlobalFlags.enabled is false, when it is only
 * printed.
 */
internal inline fun noCatch(block: () -> Unit) {
    try {
        block()
    } catch (e: Throwable) {
        // A null flag counts as enabled, so errors propagate until GlobalFlags is set to false.
        if (GlobalFlags.enabled != false) {
            throw e
        }
        e.printStackTrace()
    }
}
