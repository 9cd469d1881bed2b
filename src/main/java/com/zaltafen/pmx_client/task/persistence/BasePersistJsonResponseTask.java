/*
 * Runs a JSON response through a worker-thread pipeline. doInBackground takes the first
 * BufferedReader, and a subclass's parseJson turns it into a result. publishProgress then hands
 * that result to the optional PersistJsonResponseTaskListener, and the subclass's persistJson
 * stores it unless cancel() was called. Any exception from parsing or persisting is logged and
 * kept in the inherited mException, and the task then yields null. Subclasses supply only
 * parseJson and persistJson, and the persist listener must be set before the result is published
 * to be told of it.
 */
package com.zaltafen.pmx_client.task.persistence;

import android.os.AsyncTask;
import android.util.Log;

import com.zaltafen.pmx_client.listener.PersistJsonResponseTaskListener;
import com.zaltafen.pmx_client.task.BaseTask;

import java.io.BufferedReader;

public abstract class BasePersistJsonResponseTask<RequestResult>
        extends BaseTask<BufferedReader, RequestResult, RequestResult> {

    private static final String LOG_TAG = BasePersistJsonResponseTask.class.getSimpleName();

    protected PersistJsonResponseTaskListener<RequestResult> mPersistJsonTaskListener;
    /**
     * Set only by cancel(). Once it is true, a persistJson that has not started yet is skipped,
     * and subclasses read it through isTaskCancelled().
     */
    private boolean mIsCancelled;

    public BasePersistJsonResponseTask(BaseTask.TaskListener<RequestResult> listener) {
        super(listener);
    }

    @Override
    protected RequestResult doInBackground(BufferedReader... bufferedReaderArray) {
        return tryProcessRequestResult(bufferedReaderArray);
    }

    private RequestResult tryProcessRequestResult(BufferedReader[] bufferedReaderArray) {
        // Stays null when processing throws, which includes an empty array, where reading index 0
        // fails.
        RequestResult requestResult = null;
        try {
            requestResult = processRequestResult(bufferedReaderArray[0]);
        } catch (Exception exception) {
            Log.e(LOG_TAG, ":: tryProcessRequestResult ::", exception);
            mException = exception;
        }
        return requestResult;
    }

    private RequestResult processRequestResult(BufferedReader bufferedReader) throws Exception {
        RequestResult requestResult = parseJson(bufferedReader);
        // Publishing before persisting lets the listener see the parsed data without waiting for
        // the database writes.
        publishProgress(requestResult);
        persistJsonIfNotCancelled(requestResult);
        return requestResult;
    }

    protected abstract RequestResult parseJson(BufferedReader bufferedReader) throws Exception;

    private void persistJsonIfNotCancelled(RequestResult requestResult) {
        if (!mIsCancelled) {
            persistJson(requestResult);
        }
    }

    protected abstract void persistJson(RequestResult requestResult);

    @Override
    protected void onProgressUpdate(RequestResult... requestResultArray) {
        super.onProgressUpdate(requestResultArray);
        // Only the first element is forwarded, and processRequestResult publishes exactly one
        // result per run.
        invokeJsonParsed(requestResultArray[0]);
    }

    private void invokeJsonParsed(RequestResult requestResult) {
        // A null result from parseJson is never forwarded, and neither is any result while no
        // persist listener is set.
        if (mPersistJsonTaskListener != null && requestResult != null) {
            mPersistJsonTaskListener.onJsonParsed(requestResult);
        }
    }

    public void setPersistJsonTaskListener(
            PersistJsonResponseTaskListener<RequestResult> persistJsonResponseTaskListener) {
        mPersistJsonTaskListener = persistJsonResponseTaskListener;
    }

    /**
     * Requests cancellation with interruption and then raises the flag. A persistJson already
     * running is not stopped by the flag.
     */
    public void cancel() {
        super.cancel(true);
        mIsCancelled = true;
    }

    public boolean isRunning() {
        return getStatus() == AsyncTask.Status.RUNNING;
    }

    public boolean isTaskCancelled() {
        return mIsCancelled;
    }
}
