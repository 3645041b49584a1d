package com.jaltalor.utils;

import android.util.Log;

import com.jaltalor.engine.controller.AppConfig;

/**
 * Static logging over android.util.Log. Nothing is written while AppConfig.loggingEnabled is
 * false. The overloads without a tag log under TAG.
 */
public final class Debug {

    private static final String TAG = "Tivicloud";

    public static void d(String msg) {
        d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        if (AppConfig.loggingEnabled) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void i(String msg) {
        i(TAG, msg);
    }

    public static void i(String tag, String msg) {
        if (AppConfig.loggingEnabled) {
            Log.i(tag, String.valueOf(msg));
        }
    }

    public static void w(String msg) {
        w(TAG, msg);
    }

    public static void w(String tag, String msg) {
        if (AppConfig.loggingEnabled) {
            Log.w(tag, String.valueOf(msg));
        }
    }

    /**
     * Logs the throwable with its stack trace.
     */
    public static void w(Throwable t) {
        if (AppConfig.loggingEnabled) {
            Log.w(TAG, t);
        }
    }

    public static void e(String msg) {
        e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        if (AppConfig.loggingEnabled) {
            Log.e(tag, String.valueOf(msg));
        }
    }

    /**
     * Logs the throwable's message with its stack trace.
     */
    public static void e(Throwable t) {
        if (AppConfig.loggingEnabled) {
            Log.e(TAG, String.valueOf(t.getMessage()), t);
        }
    }
}
