/*
 * Wraps android.util.Log with one fixed tag per instance. Each level method formats its message
 * and then logs it, and subLog derives a child logger.
 */
package com.gainsight.px.mobile;

import android.util.Log;

/**
 * Writes to android.util.Log under one tag. A message is formatted only when arguments are given,
 * so text that holds '%' is logged as it is.
 */
public class Logger {

    public final String tag;

    public Logger(String tag) {
        this.tag = tag;
    }

    public Logger subLog(String name) {
        // Example: a logger tagged GainsightPX gives subLog("x") the tag GainsightPX/x; further
        // calls append further.
        return new Logger(tag + "/" + name);
    }

    public void verbose(String format, Object... args) {
        Log.v(tag, format(format, args));
    }

    public void debug(String format, Object... args) {
        Log.d(tag, format(format, args));
    }

    public void info(String format, Object... args) {
        Log.i(tag, format(format, args));
    }

    public void error(Throwable error, String format, Object... args) {
        Log.e(tag, format(format, args), error);
    }

    private static String format(String format, Object[] args) {
        // With arguments, format must be a valid String.format pattern.
        return args == null || args.length == 0 ? format : String.format(format, args);
    }
}
