package com.velrovia.standby_vanilla.util;

import android.util.Log;

import java.text.MessageFormat;

/**
 * Short log helpers. The message is formatted with MessageFormat ("{0}") only when arguments are
 * given.
 */
public final class L {
    private static final String TAG = "StandBy";

    public static void d(String msg, Object... args) {
        Log.d(TAG, format(msg, args));
    }

    public static void v(String msg, Object... args) {
        Log.v(TAG, format(msg, args));
    }

    public static void w(String msg, Object... args) {
        Log.w(TAG, format(msg, args));
    }

    private static String format(String msg, Object... args) {
        return args.length > 0 ? MessageFormat.format(msg, args) : msg;
    }
}
