package com.tencent.tddiag.logger;

import android.util.Log;

import com.tencent.tddiag.logger.proguard.XLogImpl;

/**
 * The logger's start, and static logging through the logger it started.
 */
public final class TDLog {

    private static volatile ITDLog logger;

    /**
     * Creates the logger, opens it with config and keeps it. The same instance is the diagnose
     * core's LoggerAdapter: hand it to TDDiagConfig.
     */
    public static XLogImpl init(TDLogConfig config) {
        XLogImpl impl = new XLogImpl();
        impl.initialize(config);
        // The logger is stored only after initialize has run, so a concurrent static call sees
        // either no logger or an opened one. A second init replaces the first.
        logger = impl;
        return impl;
    }

    public static void i(String tag, String msg) {
        i(tag, msg, null);
    }

    public static void i(String tag, String msg, Throwable tr) {
        log(tag, Log.INFO, msg, tr);
    }

    public static void e(String tag, String msg, Throwable tr) {
        log(tag, Log.ERROR, msg, tr);
    }

    private static void log(String tag, int level, String msg, Throwable tr) {
        // The volatile field is read once into a local, because init may swap it between the null
        // check and the call.
        ITDLog current = logger;
        // Before init, lines are dropped without any error.
        if (current != null) {
            current.log(tag, level, msg, tr);
        }
    }
}
