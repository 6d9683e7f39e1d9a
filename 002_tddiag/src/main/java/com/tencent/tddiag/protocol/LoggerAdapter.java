package com.tencent.tddiag.protocol;

import java.io.File;
import java.util.List;

public interface LoggerAdapter {
    /**
     * get public key , optional interface
     * @return public key
     */
    default String getPubKey(){
        // Null means no public key is supplied.
        return null;
    }

    /**
     * Implementations that ignore the manual-report flag need only the two-argument overload; this
     * default drops the flag.
     */
    default List<File> getLogFiles(long start, long end, boolean isManualReport) {
        return getLogFiles(start, end);
    }

    /**
     * Both bounds are the same units the caller passes; implementations must return a list for
     * this range.
     */
    List<File> getLogFiles(long start, long end);

    /**
     * flush log buffer to disk
     */
    void flushLog();

    /**
     * log a diagnose log
     */
    void printDiagnoseLog(String tag,String msg,Throwable tr);

    /**
     * set log level
     */
    void setColorLevel(@LogLevel int level);

}
