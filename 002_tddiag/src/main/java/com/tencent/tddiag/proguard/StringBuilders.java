/*
 * Creates a StringBuilder that already holds the given text; a null argument appends "null".
 */
package com.tencent.tddiag.proguard;

public final class StringBuilders {
    public static StringBuilder newStringBuilder(String str) {
        return new StringBuilder().append(str);
    }
}
