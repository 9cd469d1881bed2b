/*
 * Runs the first Callable passed to execute on the background thread. Any exception is caught and
 * stored in the inherited mException, and a null result is returned, so the listener given to
 * BaseTask receives null on failure.
 */
package com.zaltafen.pmx_client.task;

import android.util.Log;

import java.util.concurrent.Callable;

public class CallableTask<CustomCallable extends Callable<Result>, Result>
        extends BaseTask<CustomCallable, Void, Result> {
    private static final String LOG_TAG = CallableTask.class.getSimpleName();

    public CallableTask(BaseTask.TaskListener<Result> listener) {
        super(listener);
    }

    @Override
    protected Result doInBackground(CustomCallable... params) {
        // Only the first parameter is run; calling execute with no arguments throws
        // ArrayIndexOutOfBoundsException here.
        final CustomCallable callable = params[0];
        Result result = null;
        try {
            result = callable.call();
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: doInBackground ::" + e, e);
            mException = e;
        }
        return result;
    }
}
