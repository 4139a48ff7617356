/*
 * Shared constants: a buffer size of 1024 and thread keep-alive times of 30 s and 2 s.
 */
package com.calrozo.utils;

public class UtilsConstants
{
    public static final int BUFFER_SIZE = 1024;
    public static final int THREAD_KEEP_ALIVE_TIME_LONG_MS = 30000;
    public static final int THREAD_KEEP_ALIVE_TIME_SHORT_MS = 2000;
}
