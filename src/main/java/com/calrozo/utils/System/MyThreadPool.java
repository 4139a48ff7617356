/*
 * Holds three static executors of four, two and one threads, chosen by a task-type constant.
 * init() must run before addTask or getExecutor; recycle() stops all three and nulls them, so
 * calls made before the next init() throw NullPointerException. The queues are unbounded, so
 * running pools accept every submission.
 */
package com.calrozo.utils.System;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class MyThreadPool {

    public static final int TASK_TYPE_PRIMARY = 1; // several threads for common uses
    public static final int TASK_TYPE_SECONDARY = 2; // several threads for common uses but not such important
    public static final int TASK_TYPE_SEQUENTIAL = 3; // single thread for tasks which can and should be executed sequentially

    private static ThreadPoolExecutor mPrimaryThreadPoolExecutor;
    private static ThreadPoolExecutor mSecondaryThreadPoolExecutor;
    private static ThreadPoolExecutor mSequentialThreadPoolExecutor;

    public static void init() {

        // Core and maximum sizes are equal, so the pool sizes stay fixed and the 20-second
        // keep-alive never retires a thread.
        mPrimaryThreadPoolExecutor = new ThreadPoolExecutor(4, 4, 20L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        mSecondaryThreadPoolExecutor = new ThreadPoolExecutor(2, 2, 20L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        // One thread over a FIFO queue runs tasks one at a time in submission order.
        mSequentialThreadPoolExecutor = new ThreadPoolExecutor(1, 1, 20L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    }

    public static void recycle() {

        // shutdownNow interrupts running tasks and discards queued ones without waiting for them.
        mPrimaryThreadPoolExecutor.shutdownNow();
        mSecondaryThreadPoolExecutor.shutdownNow();
        mSequentialThreadPoolExecutor.shutdownNow();
        mPrimaryThreadPoolExecutor = null;
        mSecondaryThreadPoolExecutor = null;
        mSequentialThreadPoolExecutor = null;
    }

    /**
     * An unknown taskType matches no case, so the task is silently never run.
     */
    public static void addTask(Runnable task, int taskType) {

        switch(taskType) {

            case(TASK_TYPE_PRIMARY):
                mPrimaryThreadPoolExecutor.execute(task);
                break;
            case(TASK_TYPE_SECONDARY):
                mSecondaryThreadPoolExecutor.execute(task);
                break;
            case(TASK_TYPE_SEQUENTIAL):
                mSequentialThreadPoolExecutor.execute(task);
                break;
        }
    }

    private static ThreadPoolExecutor getPrimaryExecutor() {

        return mPrimaryThreadPoolExecutor;
    }

    private static ThreadPoolExecutor getSecondaryExecutor() {

        return mSecondaryThreadPoolExecutor;
    }

    private static ThreadPoolExecutor getSequentialExecutor() {

        return mSequentialThreadPoolExecutor;
    }

    public static ThreadPoolExecutor getExecutor(int taskType) {

        switch(taskType) {
            case(TASK_TYPE_PRIMARY):
                return getPrimaryExecutor();
            case(TASK_TYPE_SECONDARY):
                return getSecondaryExecutor();
            case(TASK_TYPE_SEQUENTIAL):
                return getSequentialExecutor();
            // Unknown types give null here, so callers must check before use.
            default:
                return null;
        }
    }
}
