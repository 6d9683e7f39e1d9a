/*
 * ITDLog.getSubInstance hands these out, and XLogImplTest gets the same instance back for a
 * repeated category name.
 */
package com.tencent.tddiag.logger.impl;

import com.tencent.tddiag.logger.TDLogInfo;
import com.tencent.tddiag.protocol.LogLevel;

/**
 * The sub-logger of one category.
 */
public interface ILogInstance {

    void log(String tag, @LogLevel int logLevel, String msg, Throwable tr);

    void log(TDLogInfo info);

    void flushLog();

    void closeLog();
}
