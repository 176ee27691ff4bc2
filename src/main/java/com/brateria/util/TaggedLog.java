/*
 * Wraps the Log calls with a fixed tag made of PREFIX plus a class's simple name or a given
 * string, so callers pass only the message. The debug, info and verbose methods run String.format
 * only when arguments are given; the error and warning methods take a throwable instead.
 */
package com.brateria.util;

/**
 * Logger that writes every message under a tag with a common prefix.
 */
public class TaggedLog {
    public static final String PREFIX = "~";
    public final String tag;

    public TaggedLog(Class<?> _class) {
        this(_class.getSimpleName());
    }

    public TaggedLog(String tag) {
        // The prefix is added once here; for example new TaggedLog("Chat") logs under "~Chat".
        this.tag = PREFIX + tag;
    }

    public static TaggedLog of(Class<?> owner) {
        return new TaggedLog(owner);
    }

    public void d(String message, Object... formatArgs) {
        // With no arguments the message is logged as is, so a literal '%' in it is never read as a
        // format specifier.
        if (formatArgs.length < 1) {
            Log.d(tag, message);
        } else {
            Log.d(tag, String.format(message, formatArgs));
        }
    }

    public void e(String message, Throwable errorCause) {
        Log.e(tag, message, errorCause);
    }

    public void i(String message, Object... formatArgs) {
        if (formatArgs.length < 1) {
            Log.i(tag, message);
        } else {
            Log.i(tag, String.format(message, formatArgs));
        }
    }

    public void w(String message, Throwable errorCause) {
        Log.w(tag, message, errorCause);
    }

    public void v(String message, Object... formatArgs) {
        if (formatArgs.length < 1) {
            Log.v(tag, message);
        } else {
            Log.v(tag, String.format(message, formatArgs));
        }
    }
}
