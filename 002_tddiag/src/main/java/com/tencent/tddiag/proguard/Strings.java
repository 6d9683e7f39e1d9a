/*
 * Joins two strings with Java's + operator, which turns a null argument into "null".
 */
package com.tencent.tddiag.proguard;

/**
 * string concat helper
 */
public final class Strings {
    public static String concat(String a, String b) {
        return a + b;
    }
}
