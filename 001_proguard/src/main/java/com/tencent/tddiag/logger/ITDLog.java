package com.tencent.tddiag.logger;

import com.tencent.tddiag.logger.impl.ILogInstance;
import com.tencent.tddiag.protocol.LogLevel;

/**
 * A logger: opened with a TDLogConfig, it writes leveled lines, and gives a sub-logger per category.
 */
public interface ITDLog {

    /**
     * TDLog.init calls this before it stores the logger, so static calls never reach a logger that
     * is not yet open.
     */
    void initialize(TDLogConfig config);

    /**
     * @return null for an illegal category name
     */
    ILogInstance getSubInstance(String category, boolean isConsoleLog, int maxAliveDay, long maxAliveFileSize);

    /**
     * Lines below the configured level are dropped. A throwable's trace is written on the lines
     * after the message.
     */
    void log(String tag, @LogLevel int logLevel, String msg, Throwable tr);

    void log(TDLogInfo info);

    void flushLog();

    void closeLog();
}
