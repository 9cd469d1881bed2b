/*
 * Ties the outcome of an AsyncTask to an optional listener. Subclasses compute the result in
 * doInBackground and, on failure, store the exception in mException. onPostExecute then checks
 * that field on the UI thread and calls either onTaskFailed or onTaskFinished.
 */
package com.zaltafen.pmx_client.task;

import android.os.AsyncTask;
import android.util.Log;

import com.zaltafen.pmx_client.listener.AutomatikInvokerTaskListener;

/**
 * Background task that reports its result, or the exception a subclass stored in mException, to an
 * optional listener on the UI thread.
 */
public abstract class BaseTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    /**
     * Adds a failure callback to the inherited onTaskFinished.
     */
    public interface TaskListener<Result> extends AutomatikInvokerTaskListener<Result> {

        public void onTaskFailed(Exception exception);
    }

    /**
     * Uses the concrete subclass's simple name, so each task logs under its own tag.
     */
    private final String LOG_TAG = getClass().getSimpleName();

    private final TaskListener<Result> mListener;
    protected Exception mException;

    public BaseTask(TaskListener<Result> listener) {
        mListener = listener;
    }

    @Override
    protected void onPostExecute(Result result) {
        if (mListener == null) {
            return;
        }
        // A stored exception wins over any result: onTaskFinished runs only if mException stayed
        // null.
        if (mException != null) {
            mListener.onTaskFailed(mException);
        } else {
            mListener.onTaskFinished(result);
        }
    }

    protected void logException(String message) {
        Log.e(LOG_TAG, message);
    }

    protected void logException(String message, Exception exception) {
        Log.e(LOG_TAG, message, exception);
    }
}
