/*
 * ThreadPoolExecutor that also keeps its own concurrent queue of QueueBackedAsyncTask instances.
 * The tasks add themselves in executeTask and remove themselves in abort or onPostExecute. Lookups
 * and cancellation walk this queue and match by task code. recycle aborts every tracked task and
 * then nulls the queue; isRecycled reports that state, and the tasks check it before touching the
 * queue.
 */
package com.calrozo.utils.Execution.QueueBackedThreadPoolExecutor;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class QueueBackedThreadPoolExecutor<Task extends QueueBackedAsyncTask> extends ThreadPoolExecutor {

    /**
     * Kept apart from the work queue passed to the constructor; null after recycle.
     */
    private ConcurrentLinkedQueue<Task> mTaskQueue = new ConcurrentLinkedQueue<Task>();

    public QueueBackedThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
                                         BlockingQueue<Runnable> workQueue) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
    }

    public QueueBackedThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
                                         BlockingQueue<Runnable> workQueue, RejectedExecutionHandler handler) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, handler);
    }

    public QueueBackedThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
                                         BlockingQueue<Runnable> workQueue, ThreadFactory threadFactory) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory);
    }

    public QueueBackedThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
                                         BlockingQueue<Runnable> workQueue, ThreadFactory threadFactory, RejectedExecutionHandler handler) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory, handler);
    }

    public boolean isTaskInQueue(int taskCode){
        // Walks a snapshot array, so concurrent adds and removes don't disturb the loop.
        Object[] tasks = mTaskQueue.toArray();
        for(Object o : tasks){
            Task task = (Task) o;
            if(task.getTaskCode() == taskCode){
                return true;
            }
        }
        return false;
    }

    public boolean isRecycled(){
        return mTaskQueue == null;
    }

    public void recycle(){
        // Aborting before nulling lets each abort still remove its task from the queue; the pool's
        // threads are not shut down here.
        cancelAllTasks();
        mTaskQueue = null;
    }

    public void cancelAllTasks(){
        // Uses a snapshot because each abort removes its own task from mTaskQueue during the loop.
        Object[] tasks = mTaskQueue.toArray();
        for(Object o : tasks){
            Task task = (Task) o;
            task.abort();
        }
    }

    public void cancelTasksByCode( int taskCode ){
        Object[] tasks = mTaskQueue.toArray();
        for(Object o : tasks){
            Task task = (Task) o;
            if(task.getTaskCode() == taskCode){
                task.abort();
            }
        }
    }

    /**
     * Package-private, so only the task class in this package adds and removes entries.
     */
    ConcurrentLinkedQueue<Task> getTaskQueue(){
        return mTaskQueue;
    }

}
