/*
 * Routes log calls into Xlog, keeps named per-category sub-loggers, and finds log files for a time
 * range. initialize must run first: it sets config and xlog and opens the default appender (handle
 * 0), which every other method then uses. getSubInstance builds a separate Xlog instance per
 * category from the same config, caches it in subInstances, and returns an XLogSubInstance that
 * writes through that handle. The volatile logLevel field is the one threshold for the default
 * appender and every sub-instance, so setColorLevel changes filtering everywhere at once.
 * queryLogFiles scans the log directory and, if asked, the cache directory, matching files by the
 * hour in their name or by modification time.
 */
package com.tencent.tddiag.logger.proguard;

import android.os.Looper;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Log;

import com.tencent.mars.xlog.Xlog;
import com.tencent.tddiag.logger.ITDLog;
import com.tencent.tddiag.logger.TDLog;
import com.tencent.tddiag.logger.TDLogConfig;
import com.tencent.tddiag.logger.TDLogInfo;
import com.tencent.tddiag.logger.impl.ILogInstance;
import com.tencent.tddiag.protocol.LogLevel;
import com.tencent.tddiag.protocol.LoggerAdapter;
import com.tencent.tddiag.util.AlgorithmUtil;
import com.tencent.tddiag.util.RequestUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

public class XLogImpl implements ITDLog, LoggerAdapter {

    /**
     * Computed once at class load and passed with every write, so each record can be compared
     * against the main thread and this process.
     */
    public static final long mainThreadId = Looper.getMainLooper().getThread().getId();
    public static final int pid = android.os.Process.myPid();
    /**
     * A letter or underscore followed by word characters: "net_2" passes, while "2net", "a-b" and
     * "" fail.
     */
    public static final Pattern CATEGORY_PATTERN = Pattern.compile("^[A-Za-z_]\\w*$");

    public Xlog xlog;
    public TDLogConfig config;
    /**
     * Minimum Android level a record needs to be written; volatile because setColorLevel may
     * change it while other threads are logging.
     */
    public volatile int logLevel;
    /**
     * Category to cached sub-logger, guarded by synchronizing on the map itself, since ArrayMap
     * has no locking of its own.
     */
    public final Map<String, ILogInstance> subInstances = new ArrayMap<>();

    /**
     * Gives each category its own subdirectory and file prefix. With logPath "/data/logs" and
     * category "net" the directory is "/data/logs/net", and with name prefix "app" the prefix
     * becomes "net@app".
     */
    public static Xlog.XLogConfig buildXlogConfig(String category, TDLogConfig config) {
        Xlog.XLogConfig xlogConfig = new Xlog.XLogConfig();
        xlogConfig.level = 0;
        xlogConfig.mode = 0;
        String logPath = config.getLogPath();
        xlogConfig.logdir = logPath.endsWith("/") ? logPath + category : logPath + "/" + category;
        xlogConfig.nameprefix = joinPrefix(category, config.getNamePrefix());
        xlogConfig.pubkey = Objects.toString(config.getPubKey(), "");
        xlogConfig.cachedir = config.getCachePath();
        xlogConfig.cachedays = 0;
        return xlogConfig;
    }

    public static String joinPrefix(String category, String prefix) {
        // An empty or null prefix yields null rather than just the category, so callers treat "no
        // prefix" as no filter.
        return TextUtils.isEmpty(prefix) ? null : category + '@' + prefix;
    }

    // Maps the library's log levels onto Xlog's level values
    public static int toXlogLevel(@LogLevel int level) {
        // Android's VERBOSE..ASSERT (2..7) map to 1..6; any other value maps to 0.
        switch (level) {
            case Log.VERBOSE:
                return 1;
            case Log.DEBUG:
                return 2;
            case Log.INFO:
                return 3;
            case Log.WARN:
                return 4;
            case Log.ERROR:
                return 5;
            case Log.ASSERT:
                return 6;
            default:
                return 0;
        }
    }

    @Override
    public void initialize(TDLogConfig config) {
        this.config = config;
        logLevel = config.getLogLevel();
        xlog = new Xlog();
        // Handle 0 is the default appender that log(), flushLog and closeLog target.
        xlog.appenderOpen(0, 0, config.getCachePath(), config.getLogPath(), config.getNamePrefix(), 0, config.getPubKey());
        xlog.setConsoleLogOpen(0, config.isConsoleLog());
        xlog.setMaxFileSize(0, config.getMaxFileSize());
        // Days are converted to seconds, e.g. 7 days gives 604800.
        xlog.setMaxAliveTime(0, config.getMaxAliveDay() * 86400L);
        xlog.setMaxAliveFileSize(0, config.getMaxAliveFileSize());
    }

    @Override
    public ILogInstance getSubInstance(String category, boolean isConsoleLog, int maxAliveDay, long maxAliveFileSize) {
        synchronized (subInstances) {
            // The cache is checked before validation, so a rejected or failed category is never
            // stored and is checked again on every call.
            ILogInstance cached = subInstances.get(category);
            if (cached != null) {
                return cached;
            }
            if (category == null || !CATEGORY_PATTERN.matcher(category).matches()) {
                log("TDLog.XLogImpl", Log.WARN, "illegal category: " + category, null);
                return null;
            }
            Xlog.XLogConfig xlogConfig = buildXlogConfig(category, config);
            long handle = xlog.newXlogInstance(xlogConfig);
            // The native call signals failure with a zero handle, which would otherwise collide
            // with the default appender's handle.
            if (handle == 0) {
                log("TDLog.XLogImpl", Log.WARN, "newXlogInstance failed", null);
                return null;
            }
            xlog.setConsoleLogOpen(handle, isConsoleLog);
            xlog.setMaxFileSize(handle, config.getMaxFileSize());
            // Per-category values override the config only when positive; 0 or a negative value
            // inherits it, e.g. maxAliveDay 3 gives 259200 seconds.
            xlog.setMaxAliveTime(handle, (maxAliveDay > 0 ? maxAliveDay : config.getMaxAliveDay()) * 86400L);
            xlog.setMaxAliveFileSize(handle, maxAliveFileSize > 0 ? maxAliveFileSize : config.getMaxAliveFileSize());
            XLogSubInstance logInstance = new XLogSubInstance(handle, category, xlogConfig.nameprefix);
            subInstances.put(category, logInstance);
            return logInstance;
        }
    }

    @Override
    public void log(String tag, @LogLevel int logLevel, String msg, Throwable tr) {
        // The parameter shadows the field, so this compares the record's level against the shared
        // threshold.
        if (logLevel >= this.logLevel) {
            int level = toXlogLevel(logLevel);
            long tid = Thread.currentThread().getId();
            String tName = Thread.currentThread().getName();
            // The text is passed to RequestUtil.cutTo with a limit of 15360 before the stack trace
            // is appended, so the trace itself is not cut there.
            String message = msg == null ? "" : RequestUtil.cutTo(msg, 1024 * 15);
            if (tr != null) {
                // A newline separates text and trace only when there is text; a null message with
                // a throwable yields just the trace.
                message += (message.isEmpty() ? "" : '\n') + ThrowableUtil.getStackTraceString(tr);
            }
            // This overload fills in the calling thread itself and passes null sub-tags and 0 for
            // the time argument.
            Xlog.logWrite3(0, level, tag, null, null, tName, pid, tid, mainThreadId, 0, message);
        }
    }

    @Override
    public void log(TDLogInfo info) {
        if (info.level >= this.logLevel) {
            int level = toXlogLevel(info.level);
            String message = info.message == null ? "" : RequestUtil.cutTo(info.message, 1024 * 15);
            if (info.throwable != null) {
                message += (message.isEmpty() ? "" : '\n') + ThrowableUtil.getStackTraceString(info.throwable);
            }
            // Unlike the string overload, this forwards the record's own thread, tags and
            // timestamp, so records built on another thread keep their origin.
            Xlog.logWrite3(0, level, info.tag, info.subTag, info.thirdTag, info.tName, pid, info.tid, mainThreadId, info.timeMillis, message);
        }
    }

    @Override
    public void flushLog() {
        xlog.appenderFlush(0, true);
        synchronized (subInstances) {
            for (ILogInstance logInstance : subInstances.values()) {
                logInstance.flushLog();
            }
        }
    }

    @Override
    public void closeLog() {
        // The default appender closes first; the map is then copied because each sub-instance's
        // closeLog removes itself from subInstances inside the same reentrant lock.
        xlog.appenderClose();
        synchronized (subInstances) {
            for (ILogInstance logInstance : new ArrayList<>(subInstances.values())) {
                logInstance.closeLog();
            }
        }
    }

    public void setColorLevel(int colorLevel) {
        // Taking the minimum means this can only lower the threshold below the configured one:
        // with config INFO (4), colorLevel DEBUG (3) gives 3, but ERROR (6) still gives 4.
        logLevel = Math.min(config.getLogLevel(), colorLevel);
        TDLog.i("TDLog.XLogImpl", String.format("setColorLevel level=%s curLogLevel=%s", colorLevel, logLevel));
    }

    public List<File> getLogFiles(long beginTime, long endTime) {
        return queryLogFiles(beginTime, endTime, null, false);
    }

    public List<File> getLogFiles(long beginTime, long endTime, boolean queryMmap) {
        return queryLogFiles(beginTime, endTime, null, queryMmap);
    }

    /**
     * 获取符合时间区间的日志文件
     *
     * @param beginTime     开始时间戳(秒)
     * @param endTime       结束时间戳(秒)
     * @param processPrefix 进程前缀
     * @return 日志目录下的日志文件列表
     */
    public List<File> queryLogFiles(long beginTime, long endTime, String processPrefix, boolean queryMmap) {
        // Begin and end are in seconds; they are turned into readable strings here only for the
        // log line below.
        Calendar beginCalendar = Calendar.getInstance();
        beginCalendar.setTimeInMillis(beginTime * 1000);
        String beginTimeString = new SimpleDateFormat("yyyyMMdd HH:mm:ss").format(beginCalendar.getTime());
        Calendar endCalendar = Calendar.getInstance();
        endCalendar.setTimeInMillis(endTime * 1000);
        String endTimeString = new SimpleDateFormat("yyyyMMdd HH:mm:ss").format(endCalendar.getTime());
        TDLog.i("TDLog.XLogImpl", String.format("getLogFiles time: [%s - %s] process: [%s]", beginTimeString, endTimeString, null));

        String defaultPrefix = null;
        List<File> fileList = new ArrayList<>();
        File logDir = new File(config.getLogPath());
        if (logDir.isDirectory()) {
            // Passing true lets the scan descend one directory level, into the per-category
            // folders that buildXlogConfig creates.
            fileList.addAll(collectLogFiles(logDir, beginTime, endTime, defaultPrefix, true));
        }

        if (queryMmap) {
            File cacheDir = new File(config.getCachePath());
            if (cacheDir.isDirectory()) {
                fileList.addAll(listMmapFiles(cacheDir, beginTime, endTime, defaultPrefix));
            }
        }

        // The hash file is written to the cache directory and added only when some log file
        // matched and a public key is set; if writing fails the list is returned without it.
        if (!fileList.isEmpty() && !TextUtils.isEmpty(config.getPubKey())) {
            File file = new File(config.getCachePath(), "tdoslog_pubkey_hash.txt");
            try (FileWriter writer = new FileWriter(file)) {
                writer.write(AlgorithmUtil.toHexString(AlgorithmUtil.getMd5(config.getPubKey())));
                fileList.add(file);
            } catch (IOException e) {
                TDLog.i("TDLog.XLogImpl", "add pub key fail", e);
            }
        }
        return fileList;
    }

    /**
     * @param beginTime     开始时间戳(秒)
     * @param endTime       结束时间戳(秒)
     * @param processPrefix 进程前缀
     * @return 日志目录下的日志文件列表
     */
    public final List<File> collectLogFiles(File logDir, long beginTime, long endTime, String processPrefix, boolean findSubDir) {

        File[] files = logDir.listFiles();
        if (files == null || files.length == 0) {
            return Collections.emptyList();
        }
        List<File> result = new ArrayList<>();
        for (File file : files) {
            // Recursion passes false, so only one level of subdirectories is scanned. With a null
            // processPrefix, joinPrefix returns null and files in subdirectories are not filtered
            // by prefix.
            if (file.isDirectory()) {
                if (findSubDir) {
                    result.addAll(collectLogFiles(file, beginTime, endTime, joinPrefix(file.getName(), processPrefix), false));
                }
            } else if (file.isFile()) {
                String fileName = file.getName();
                int suffixStart = fileName.lastIndexOf(".xlog");// 去除后缀
                String[] nameParts;
                // Needs ".xlog" after at least one character and a name of the form
                // "<prefix>_<yyyyMMddHH>...". The first part must equal processPrefix when one is
                // given, and the second must pass isFileNameMatch.
                boolean isMatch = suffixStart > 0
                        && (nameParts = fileName.substring(0, suffixStart).split("_")).length >= 2// 文件名按_分割，长度至少为2
                        && (TextUtils.isEmpty(processPrefix) || TextUtils.equals(nameParts[0], processPrefix))
                        && isFileNameMatch(nameParts[1], beginTime, endTime);
                TDLog.i("TDLog.XLogImpl", String.format("isFileNameMatch fileName=%s match=%s", file.getName(), isMatch));
                if (isMatch) {
                    result.add(file);
                }
            }
        }
        return result;
    }

    public final List<File> listMmapFiles(File cacheDir, long beginTime, long endTime, String processPrefix) {
        // A null prefix makes the filter match every name ending in ".mmap3".
        final String pidLogSuffix = Objects.toString(processPrefix, "") + ".mmap3";
        File[] mmaps = cacheDir.listFiles((dir, name) -> name.endsWith(pidLogSuffix));
        if (mmaps == null || mmaps.length == 0) {
            return Collections.emptyList();
        }
        List<File> result = new ArrayList<>();
        for (File mmap : mmaps) {
            if (mmap.isFile()) {
                // Milliseconds are converted to seconds to compare with the range, which is
                // half-open: a file written exactly at endTime is excluded.
                long lastWriteTime = mmap.lastModified() / 1000;
                if (beginTime <= lastWriteTime && lastWriteTime < endTime) {
                    result.add(mmap);
                }
            }
        }
        return result;
    }

    /**
     * @param logTime yyyyMMddHH
     */
    private boolean isFileNameMatch(String logTime, long beginTimeSec, long endTimeSec) {
        Date date = null;
        try {
            // A part that cannot be parsed is logged and the file is treated as not matching, not
            // as an error.
            date = new SimpleDateFormat("yyyyMMddHH").parse(logTime);
        } catch (Exception e) {
            TDLog.e("TDLog.XLogImpl", "string2Date fail.", e);
        }
        if (date == null) {
            return false;
        }
        //日志文件名只包括到小时，所以这里时区判断需要扩大1个小时
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.HOUR, 1);
        Date endDate = calendar.getTime();
        long fileStartTimeSec = date.getTime() / 1000;
        long fileEndTimeSec = endDate.getTime() / 1000;
        // Overlap test between the half-open hour [start, start+3600) and the query range. A range
        // beginning exactly at start+3600 is rejected, while one ending at start+1 is accepted.
        return beginTimeSec < fileEndTimeSec && endTimeSec > fileStartTimeSec;
    }

    public void printDiagnoseLog(String tag, String msg, Throwable tr) {
        if (tr == null) {
            // Records without a throwable go out at DEBUG and those with one at WARN, so both
            // still pass the shared logLevel threshold.
            log(tag, Log.DEBUG, msg, null);
        } else {
            log(tag, Log.WARN, msg, tr);
        }
    }

    /**
     * 获取公钥
     */
    public String getPubKey() {
        return config.getPubKey();
    }

    /**
     * Non-static, so it reads the outer logLevel, xlog and subInstances; a threshold change in the
     * outer logger applies here at once.
     */
    public class XLogSubInstance implements ILogInstance {

        public final long handle;
        public final String category;
        public final String namePrefix;

        public XLogSubInstance(long handle, String category, String namePrefix) {
            this.handle = handle;
            this.category = category;
            this.namePrefix = namePrefix;
        }

        @Override
        public void log(String tag, int logLevel, String msg, Throwable tr) {
            if (logLevel >= XLogImpl.this.logLevel) {
                int level = toXlogLevel(logLevel);
                long tid = Thread.currentThread().getId();
                String tName = Thread.currentThread().getName();
                String message = msg == null ? "" : RequestUtil.cutTo(msg, 1024 * 15);
                if (tr != null) {
                    message += (message.isEmpty() ? "" : '\n') + ThrowableUtil.getStackTraceString(tr);
                }
                Xlog.logWrite3(handle, level, tag, null, null, tName, pid, tid, mainThreadId, 0, message);
            }
        }

        @Override
        public void log(TDLogInfo info) {
            // No logLevel is declared in this method, so the name resolves to the outer
            // XLogImpl.logLevel field.
            if (info.level >= logLevel) {
                int level = toXlogLevel(info.level);
                String message = info.message == null ? "" : RequestUtil.cutTo(info.message, 1024 * 15);
                if (info.throwable != null) {
                    message += (message.isEmpty() ? "" : '\n') + ThrowableUtil.getStackTraceString(info.throwable);
                }
                Xlog.logWrite3(handle, level, info.tag, info.subTag, info.thirdTag, info.tName, pid, info.tid, mainThreadId, info.timeMillis, message);
            }
        }

        @Override
        public void flushLog() {
            xlog.appenderFlush(handle, true);
        }

        @Override
        public void closeLog() {
            // The native instance is released by its name prefix, not by handle.
            xlog.releaseXlogInstance(namePrefix);
            synchronized (subInstances) {
                // Removal happens only if this object is still the mapped entry, so a newer
                // instance stored under the same category is left in place.
                if (subInstances.get(category) == this) {
                    subInstances.remove(category);
                }
            }
        }
    }

}
