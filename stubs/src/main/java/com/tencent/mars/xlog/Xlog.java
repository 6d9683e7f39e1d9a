/*
 * Stand-in for the native xlog appender, which cannot be had here: a small Java replacement with only
 * the members that XLogImpl calls. Plain text: nothing is compressed or encrypted, and the public key
 * is not used. Handle 0 is the default appender that appenderOpen opens; newXlogInstance gives a new
 * non-zero handle (0 when its folders can't be made). logWrite3 formats one line and appends it to the
 * appender's cache {cachedir}/{nameprefix}.mmap3; appenderFlush moves the cached lines into
 * {logdir}/{nameprefix}_{yyyyMMddHH}.xlog, for the hour they were written in, continued in
 * {nameprefix}_{yyyyMMddHH}_{n}.xlog past the max file size. After each flush, log files older than the
 * max alive time, and the oldest ones past the max alive size, are deleted. The mode (sync or async) and
 * the cache days are not used.
 */
package com.tencent.mars.xlog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class Xlog {

    public static class XLogConfig {
        public int level;
        public int mode;
        public String logdir;
        public String nameprefix;
        public String pubkey;
        public String cachedir;
        public int cachedays;
    }

    /** Level names as XLogImpl numbers them, 1 (verbose) to 6 (fatal). */
    private static final String[] LEVELS = {"-", "V", "D", "I", "W", "E", "F"};

    private static final Map<Long, Appender> appenders = new HashMap<>();
    private static final AtomicLong nextHandle = new AtomicLong(1);

    public void appenderOpen(int level, int mode, String cacheDir, String logDir, String nameprefix, int cacheDays, String pubkey) {
        open(0, level, cacheDir, logDir, nameprefix);
    }

    public long newXlogInstance(XLogConfig config) {
        long handle = nextHandle.getAndIncrement();
        return open(handle, config.level, config.cachedir, config.logdir, config.nameprefix) ? handle : 0;
    }

    public void setConsoleLogOpen(long handle, boolean open) {
        appender(handle).console = open;
    }

    public void setMaxFileSize(long handle, long maxFileSize) {
        appender(handle).maxFileSize = maxFileSize;
    }

    public void setMaxAliveTime(long handle, long seconds) {
        appender(handle).maxAliveSeconds = seconds;
    }

    public void setMaxAliveFileSize(long handle, long maxAliveFileSize) {
        appender(handle).maxAliveFileSize = maxAliveFileSize;
    }

    /**
     * isSync is ignored here, and every flush runs at once on the calling thread, whereas the
     * native Mars xlog with isSync false only signals its writer thread and returns.
     */
    public void appenderFlush(long handle, boolean isSync) {
        Appender appender = find(handle);
        if (appender != null) {
            appender.flush();
        }
    }

    public void appenderClose() {
        close(0);
    }

    public void releaseXlogInstance(String nameprefix) {
        synchronized (appenders) {
            for (Map.Entry<Long, Appender> entry : appenders.entrySet()) {
                if (entry.getKey() != 0 && entry.getValue().prefix.equals(nameprefix)) {
                    close(entry.getKey());
                    return;
                }
            }
        }
    }

    public static void logWrite3(long handle, int level, String tag, String subTag, String thirdTag, String threadName,
                                 int pid, long tid, long mainTid, long timeMillis, String msg) {
        Appender appender = find(handle);
        if (appender == null || level < appender.level) {
            return;
        }
        Date time = new Date(timeMillis > 0 ? timeMillis : System.currentTimeMillis());
        StringBuilder line = new StringBuilder("[").append(LEVELS[Math.max(0, Math.min(level, 6))]).append("][")
                .append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(time)).append("][")
                .append(pid).append(", ").append(tid).append(tid == mainTid ? "*" : "").append("][").append(tag);
        for (String extraTag : new String[]{subTag, thirdTag}) {
            if (extraTag != null) {
                line.append("][").append(extraTag);
            }
        }
        line.append("][").append(threadName).append("] ").append(msg).append('\n');
        appender.write(line.toString());
    }

    private static boolean open(long handle, int level, String cacheDir, String logDir, String prefix) {
        File cache = new File(cacheDir);
        File logs = new File(logDir);
        if (!(cache.isDirectory() || cache.mkdirs()) || !(logs.isDirectory() || logs.mkdirs())) {
            return false;
        }
        synchronized (appenders) {
            appenders.put(handle, new Appender(level, new File(cache, prefix + ".mmap3"), logs, prefix));
        }
        return true;
    }

    private static void close(long handle) {
        Appender appender;
        synchronized (appenders) {
            appender = appenders.remove(handle);
        }
        if (appender != null) {
            appender.flush();
        }
    }

    private static Appender find(long handle) {
        synchronized (appenders) {
            return appenders.get(handle);
        }
    }

    private static Appender appender(long handle) {
        Appender appender = find(handle);
        if (appender == null) {
            throw new IllegalStateException("no appender " + handle);
        }
        return appender;
    }

    private static final class Appender {
        final int level;
        final File cache;
        final File logDir;
        final String prefix;
        volatile boolean console;
        volatile long maxFileSize;
        volatile long maxAliveSeconds;
        volatile long maxAliveFileSize;
        /** The hour of the lines in the cache; null when they are from an earlier run. */
        String cacheHour;

        Appender(int level, File cache, File logDir, String prefix) {
            this.level = level;
            this.cache = cache;
            this.logDir = logDir;
            this.prefix = prefix;
        }

        synchronized void write(String line) {
            String hour = hourOf(System.currentTimeMillis());
            if (cacheHour != null && !cacheHour.equals(hour)) {
                flush();
            }
            append(cache, line.getBytes(StandardCharsets.UTF_8));
            cacheHour = hour;
            if (console) {
                System.out.print(line);
            }
        }

        synchronized void flush() {
            if (cache.length() == 0) {
                return;
            }
            String name = prefix + "_" + (cacheHour != null ? cacheHour : hourOf(cache.lastModified()));
            File target = new File(logDir, name + ".xlog");
            for (int n = 1; maxFileSize > 0 && target.length() >= maxFileSize; n++) {
                target = new File(logDir, name + "_" + n + ".xlog");
            }
            try {
                append(target, Files.readAllBytes(cache.toPath()));
                new FileOutputStream(cache).close();
            } catch (IOException e) {
                System.err.println("xlog: can't flush " + cache + ": " + e);
            }
            cacheHour = null;
            deleteOld();
        }

        private void deleteOld() {
            File[] files = logDir.listFiles((dir, name) -> name.startsWith(prefix + "_") && name.endsWith(".xlog"));
            if (files == null) {
                return;
            }
            Arrays.sort(files, Comparator.comparingLong(File::lastModified).reversed());
            long oldest = System.currentTimeMillis() - maxAliveSeconds * 1000;
            long total = 0;
            for (File file : files) {
                total += file.length();
                if ((maxAliveSeconds > 0 && file.lastModified() < oldest) || (maxAliveFileSize > 0 && total > maxAliveFileSize)) {
                    file.delete();
                }
            }
        }

        private static String hourOf(long millis) {
            return new SimpleDateFormat("yyyyMMddHH").format(new Date(millis));
        }

        private static void append(File file, byte[] bytes) {
            try (FileOutputStream out = new FileOutputStream(file, true)) {
                out.write(bytes);
            } catch (IOException e) {
                System.err.println("xlog: can't write " + file + ": " + e);
            }
        }
    }
}
