/*
 * Runs background work through AsyncTask and hands the result to an optional listener. Subclasses
 * supply doInBackground, and onPostExecute forwards the result on the main thread.
 */
package com.zaltafen.pmx_client.task;

import android.os.AsyncTask;

import com.zaltafen.pmx_client.listener.AutomatikInvokerTaskListener;

public abstract class AutomaticInvokerTask<Result> extends AsyncTask<Void, Void, Result> {

    private AutomatikInvokerTaskListener<Result> mListener;

    public AutomaticInvokerTask(AutomatikInvokerTaskListener<Result> listener) {
        mListener = listener;
    }

    /**
     * Runs on the main thread after doInBackground returns. It passes a null result on like any
     * other.
     */
    @Override
    protected void onPostExecute(Result result) {
        super.onPostExecute(result);
        invokeTaskFinished(result);
    }

    private void invokeTaskFinished(Result result) {
        if (mListener != null) {
            mListener.onTaskFinished(result);
        }
    }
}
