package com.tencent.tddiag.logger.proguard;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class ThrowableUtil {

    /**
     * The throwable's whole trace, causes included, as printStackTrace prints it.
     */
    public static String getStackTraceString(Throwable tr) {
        StringWriter writer = new StringWriter();
        // A null tr throws NullPointerException here.
        tr.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
