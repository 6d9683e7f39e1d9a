/*
 * Holds the settings that an ITDLog is opened with. The constructor sets three final values once,
 * and six optional ones go through setters that each return this, so a whole config fits in one
 * expression, as in TDLog.init(new TDLogConfig(...).setLogLevel(level)). Nothing here checks or
 * copies a value, and an unset value reads back as null, zero or false.
 */
package com.tencent.tddiag.logger;

import com.tencent.tddiag.protocol.LogLevel;

/**
 * Where and how the logger writes. The paths and the name prefix are required; the rest default to
 * nothing: no key, every level, no console, and no size or age limit.
 */
public class TDLogConfig {
    private final String logPath;
    private final String cachePath;
    private final String namePrefix;
    private String pubKey;
    /**
     * An android.util.Log level. XLogImplTest shows that setColorLevel on the logger can lower the
     * level set here but never raise it.
     */
    private int logLevel;
    private boolean consoleLog;
    private long maxFileSize;
    private int maxAliveDay;
    private long maxAliveFileSize;

    /**
     * The three required values are final and have no setters, so another folder or name prefix
     * needs a new config.
     */
    public TDLogConfig(String logPath, String cachePath, String namePrefix) {
        this.logPath = logPath;
        this.cachePath = cachePath;
        this.namePrefix = namePrefix;
    }

    public String getLogPath() {
        return logPath;
    }

    public String getCachePath() {
        return cachePath;
    }

    public String getNamePrefix() {
        return namePrefix;
    }

    public String getPubKey() {
        return pubKey;
    }

    /**
     * This setter returns this so calls chain. XLogImplTest passes a null key through it, which
     * leaves the key unset.
     */
    public TDLogConfig setPubKey(String pubKey) {
        this.pubKey = pubKey;
        return this;
    }

    @LogLevel
    public int getLogLevel() {
        return logLevel;
    }

    public TDLogConfig setLogLevel(@LogLevel int logLevel) {
        this.logLevel = logLevel;
        return this;
    }

    public boolean isConsoleLog() {
        return consoleLog;
    }

    public TDLogConfig setConsoleLog(boolean consoleLog) {
        this.consoleLog = consoleLog;
        return this;
    }

    public long getMaxFileSize() {
        return maxFileSize;
    }

    public TDLogConfig setMaxFileSize(long maxFileSize) {
        this.maxFileSize = maxFileSize;
        return this;
    }

    public int getMaxAliveDay() {
        return maxAliveDay;
    }

    public TDLogConfig setMaxAliveDay(int maxAliveDay) {
        this.maxAliveDay = maxAliveDay;
        return this;
    }

    public long getMaxAliveFileSize() {
        return maxAliveFileSize;
    }

    public TDLogConfig setMaxAliveFileSize(long maxAliveFileSize) {
        this.maxAliveFileSize = maxAliveFileSize;
        return this;
    }
}
