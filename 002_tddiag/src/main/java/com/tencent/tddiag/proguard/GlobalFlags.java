/*
 * Holds a shared flag where null means unset; volatile makes writes visible across threads.
 */
package com.tencent.tddiag.proguard;

public final class GlobalFlags {
    public static volatile Boolean enabled = null;
}
