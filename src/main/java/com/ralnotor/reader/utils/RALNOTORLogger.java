/*
 * Forwards the reader's log calls to android.util.Log under the caller's tag, one method per
 * level, with an extra error variant that also logs a throwable.
 */
package com.ralnotor.reader.utils;

import android.util.Log;

/**
 * Logging of the reader, over android.util.Log.
 */
public class RALNOTORLogger {
    public static void d(String tag, String message) {
        // String.valueOf turns a null message into the text "null", so Log always gets a string.
        Log.d(tag, String.valueOf(message));
    }

    public static void i(String tag, String message) {
        Log.i(tag, String.valueOf(message));
    }

    public static void e(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }

    public static void e(String tag, String message, Throwable throwable) {
        Log.e(tag, String.valueOf(message), throwable);
    }
}
