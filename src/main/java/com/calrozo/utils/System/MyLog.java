/*
 * Routes messages at four levels either to a pluggable crash-reporting logger or to Android Logcat
 * under one tag, prefixing each with its call site. When a logger is set, every level goes to its
 * log method and nothing reaches Logcat.
 */
package com.calrozo.utils.System;

public class MyLog {

    public interface CrashlyticsLogger {
        void log(String message);
        void logNonFatal(String message);
    }

    public static final String TAG = "DP24";

    private static CrashlyticsLogger mCrashlyticsLogger = null;

    public static void setCrashlyticsLogger(CrashlyticsLogger crashlyticsLogger) {

        mCrashlyticsLogger = crashlyticsLogger;
    }

    public static void e(String message) {
        message = addStackTrace(message);
        if(mCrashlyticsLogger != null) {
            mCrashlyticsLogger.log(message);
        } else {
            android.util.Log.e(TAG, message);
        }
    }

    public static void w(String message) {
        message = addStackTrace(message);
        if(mCrashlyticsLogger != null) {
            mCrashlyticsLogger.log(message);
        } else {
            android.util.Log.w(TAG, message);
        }
    }

    public static void d(String message) {
        message = addStackTrace(message);
        if(mCrashlyticsLogger != null) {
            mCrashlyticsLogger.log(message);
        } else {
            android.util.Log.d(TAG, message);
        }
    }

    public static void i(String message) {
        message = addStackTrace(message);
        if(mCrashlyticsLogger != null) {
            mCrashlyticsLogger.log(message);
        } else {
            android.util.Log.i(TAG, message);
        }
    }

    /**
     * Requires setCrashlyticsLogger to have been called with a non-null logger, otherwise this
     * throws NullPointerException.
     */
    public static void logCrashlyticsNonFatal(String message) {
        mCrashlyticsLogger.logNonFatal(message);
    }

    /**
     * Uses the stack frame at index 4, a fixed depth above this helper, giving e.g.
     * "[(Foo.java:42)Foo.bar] msg"; with fewer than five frames the message is returned unchanged.
     */
    private static String addStackTrace(String message) {
        StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
        if(stackTraceElements.length >= 5) {
            StackTraceElement ste = stackTraceElements[4];
            message = "[(" + ste.getFileName() + ":" + ste.getLineNumber() + ")" + getShortClassName(ste.getClassName()) + "." + ste.getMethodName() + "] " + message;
        }
        return message;
    }

    /**
     * "com.a.Foo" gives "Foo"; a name without a dot is returned whole because lastIndexOf gives
     * -1.
     */
    private static String getShortClassName(String className) {
        return className.substring(className.lastIndexOf(".") + 1, className.length());
    }
}
