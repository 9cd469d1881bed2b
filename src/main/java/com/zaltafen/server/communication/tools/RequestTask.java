package com.zaltafen.server.communication.tools;

import android.os.AsyncTask;

import com.zaltafen.server.communication.requests.AbsRequest;

import java.io.BufferedReader;
import java.io.StringReader;

/**
 * Sends a request in the background and hands its outcome to the listener on the main thread.
 * A response body is read whole in the background, so listeners may read it on the main thread.
 */
public class RequestTask<L, T> extends AsyncTask<L, Void, T> {

    private final AbsRequest<L, T> mRequest;
    private final RequestListener<T> mListener;
    private Exception mException;

    public RequestTask(AbsRequest<L, T> request, RequestListener<T> listener) {
        mRequest = request;
        mListener = listener;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected T doInBackground(L... params) {
        try {
            T response = mRequest.sendRequest(params);
            // The body is drained here, off the main thread, and replaced by a reader over the
            // text in memory, so a listener reading it on the main thread does no network IO.
            if (response instanceof BufferedReader) {
                BufferedReader reader = (BufferedReader) response;
                StringBuilder body = new StringBuilder();
                char[] buffer = new char[1024];
                int count;
                // read returns -1 only at the end of the stream; the last chunk may hold fewer
                // than 1024 chars.
                while ((count = reader.read(buffer)) != -1) {
                    body.append(buffer, 0, count);
                }
                reader.close();
                response = (T) new BufferedReader(new StringReader(body.toString()));
            }
            return response;
        } catch (Exception e) {
            // Any failure, reading included, is kept here and reported by onPostExecute in place
            // of the null result.
            mException = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(T result) {
        if (mListener == null) {
            return;
        }
        if (mException != null) {
            mListener.onResponseFailed(mException);
        } else {
            // mStatusCode is read on the main thread, after sendRequest has returned.
            mListener.onResponse(result, mRequest.mStatusCode);
        }
    }

    /**
     * False for a finished or cancelled task.
     */
    public boolean isRunning() {
        return getStatus() != Status.FINISHED && !isCancelled();
    }

    public String getRequestUrl() {
        return mRequest.getUrl();
    }
}
