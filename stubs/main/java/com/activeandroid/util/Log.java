package com.activeandroid.util;

/**
 * Part of the ActiveAndroid stand-in: its debug log, written to Android's log.
 */
public final class Log {

    private Log() {
    }

    /**
     * Logs always, unlike ActiveAndroid, which logs only when logging is enabled.
     */
    public static int d(String tag, String message) {
        return android.util.Log.d(tag, message);
    }
}
