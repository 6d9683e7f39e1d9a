/*
 * Wraps a Kotlin function as a Java ThreadFactory, handing each thread creation to that function.
 */
package com.tencent.tddiag.proguard;

import java.util.concurrent.ThreadFactory;

import kotlin.jvm.functions.Function1;

public final class FunctionThreadFactory implements ThreadFactory{

    public final Function1<Runnable, Thread> creator;

    public FunctionThreadFactory(Function1<Runnable, Thread> creator) {
        this.creator = creator;
    }

    @Override
    public final Thread newThread(Runnable r) {
        // Returns the function's thread as is, adding no name, priority or daemon setting.
        return this.creator.invoke(r);
    }
}
