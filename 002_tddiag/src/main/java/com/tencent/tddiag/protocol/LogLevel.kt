package com.tencent.tddiag.protocol

/**
 * A log level as android.util.Log numbers them, from 2 (VERBOSE) to 7 (ASSERT).
 */
annotation class LogLevel
