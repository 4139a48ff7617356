/*
 * AsyncTask that adds itself to its executor's task queue when started and leaves it on completion
 * or abort. The executor uses that queue to find and cancel tasks by code.
 */
package com.calrozo.utils.Execution.QueueBackedThreadPoolExecutor;

import android.os.AsyncTask;

public abstract class QueueBackedAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result>  {
    // class stays in queue so it can be aborted if needed

    protected QueueBackedThreadPoolExecutor mExecutor;

    public QueueBackedAsyncTask( QueueBackedThreadPoolExecutor executor ) {
        mExecutor = executor;
    }

    @SafeVarargs
    final public void executeTask( Params... params ){
        // Neither queued nor started once the executor is recycled or the task is cancelled.
        if(mExecutor.isRecycled() || isCancelled()){
            return;
        }

        // every started task goes to queue
        mExecutor.getTaskQueue().add(this);
        executeOnExecutor(mExecutor, params);
    }

    public void abort(){
        // true interrupts the worker thread; the task removes itself here because AsyncTask skips
        // onPostExecute for cancelled tasks.
        cancel(true);
        removeTaskFromExecutorQueue();
    }

    public abstract int getTaskCode();

    @Override
    protected void onPostExecute(Result result){
        super.onPostExecute(result);
        removeTaskFromExecutorQueue();
    }

    private void removeTaskFromExecutorQueue(){
        if(mExecutor.isRecycled()){
            return;
        }

        mExecutor.getTaskQueue().remove(this);
    }

}
