package com.tencent.tddiag.logger;

import com.tencent.tddiag.protocol.LogLevel;

/**
 * One log record, written as it was recorded: its tags, thread and time.
 */
public class TDLogInfo {
    @LogLevel
    public int level;
    public String tag;
    public String subTag;
    public String thirdTag;
    public String message;
    public Throwable throwable;
    public String tName;
    public long tid;
    /**
     * Epoch milliseconds, printed as yyyy-MM-dd HH:mm:ss.SSS in place of the time of the log call.
     */
    public long timeMillis;
}
