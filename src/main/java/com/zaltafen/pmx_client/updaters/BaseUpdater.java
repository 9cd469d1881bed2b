/*
 * Drives a single server update through request, persistence and listener callbacks. requestUpdate
 * sets mStatus to RUNNING and asks the subclass to send its request; the response arrives in
 * onResponse, which either reports that nothing changed (when canceled or on 304) or hands the
 * reader to a background persist task built by getPersistResponseTask. That task calls back into
 * onJsonParsed, onTaskFinished or onTaskFailed, and each call is passed on to the UpdateListener
 * if one is set. A failed request or a failed persist both clear the cached ETag for getRequestUrl
 * before the failure is reported. mStatus is the only state the callbacks share.
 */
package com.zaltafen.pmx_client.updaters;

import android.util.Log;

import com.zaltafen.pmx_client.enums.Status;
import com.zaltafen.pmx_client.listener.PersistJsonResponseTaskListener;
import com.zaltafen.pmx_client.listener.UpdateListener;
import com.zaltafen.pmx_client.task.BaseTask;
import com.zaltafen.pmx_client.task.persistence.BasePersistJsonResponseTask;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.server.communication.tools.DebugLogger;
import com.zaltafen.server.communication.tools.ETagCache;
import com.zaltafen.server.communication.tools.RequestListener;

import org.apache.http.HttpStatus;

import java.io.BufferedReader;

public abstract class BaseUpdater<RequestResult> implements RequestListener<BufferedReader>, BaseTask.TaskListener<RequestResult>,
        PersistJsonResponseTaskListener<RequestResult> {

    private static final String LOG_TAG = BaseUpdater.class.getSimpleName();

    protected UpdateListener mUpdateListener;

    /**
     * Null until requestUpdate or cancel runs, so isRunning and isCanceled both return false on a
     * fresh updater.
     */
    private Status mStatus;

    /**
     * Kept so cancel can stop an in-flight persist; it is replaced by a new task on every non-304
     * response.
     */
    private BasePersistJsonResponseTask<RequestResult> mPersistResponseTask;

    public BaseUpdater(UpdateListener updateListener) {
        mUpdateListener = updateListener;
    }

    public void requestUpdate() {
        mStatus = Status.RUNNING;
        sendRequest();
    }

    /**
     * Only the flag and the persist task are touched. A response that arrives later is routed to
     * onNothingDidChange instead of being persisted.
     */
    public void cancel() {
        mStatus = Status.CANCELED;
        cancelPersistResponseTaskIfNeeded();
    }

    private void cancelPersistResponseTaskIfNeeded() {
        if (mPersistResponseTask != null && mPersistResponseTask.isRunning()) {
            mPersistResponseTask.cancel();
        }
    }

    protected boolean isCanceled() {
        return mStatus == Status.CANCELED;
    }

    @Override
    public void onResponse(BufferedReader responseReader, int statusCode) {
        DebugLogger.d(getClass().getSimpleName() + " :: " + statusCode);
        // 304 Not Modified: the cached data is still current
        if (isCanceled() || statusCode == HttpStatus.SC_NOT_MODIFIED) {
            mStatus = isCanceled() ? Status.CANCELED : Status.FINISHED;
            invokeNothingDidChange();
        } else {
            persistResponse(responseReader);
        }
    }

    private void invokeNothingDidChange() {
        if (mUpdateListener != null) {
            mUpdateListener.onNothingDidChange();
        }
    }

    private void persistResponse(BufferedReader responseReader) {
        // Guards against a cancel that slipped in after the check in onResponse.
        if (!isCanceled()) {
            mPersistResponseTask = getPersistResponseTask();
            // The listener must be attached before the task starts, otherwise its parse, finish
            // and fail callbacks would not reach this updater.
            mPersistResponseTask.setPersistJsonTaskListener(this);
            Utils.executeBackgroundTask(mPersistResponseTask, responseReader);
        }
    }

    @Override
    public void onResponseFailed(Exception e) {
        Log.e(LOG_TAG, ":: onResponseFailed :: Update failed: " + e);
        mStatus = Status.FAILED;
        // Removing the ETag keeps a later request from being answered with 304 for data that was
        // never stored.
        tryRemoveETag();
        invokeResponseFailed(e.getMessage());
    }

    private void invokeResponseFailed(String errorDescription) {
        if (mUpdateListener != null) {
            mUpdateListener.onResponseFailed(errorDescription);
        }
    }

    @Override
    public void onJsonParsed(RequestResult requestResult) {
        invokeJsonParsed(requestResult);
    }

    private void invokeJsonParsed(RequestResult requestResult) {
        if (mUpdateListener != null) {
            mUpdateListener.onJsonParsed(requestResult);
        }
    }

    @Override
    public void onTaskFinished(RequestResult result) {
        // Status is set before the listener runs, so isRunning is already false inside
        // onDatabaseUpdated.
        mStatus = Status.FINISHED;
        invokeDatabaseUpdated(result);
    }

    private void invokeDatabaseUpdated(RequestResult result) {
        if (mUpdateListener != null) {
            mUpdateListener.onDatabaseUpdated(result);
        }
    }

    @Override
    public void onTaskFailed(Exception error) {
        Log.e(LOG_TAG, ":: onTaskFailed :: Updating database failed: " + error);
        mStatus = Status.FAILED;
        tryRemoveETag();
        invokeDatabaseUpdateFailed();
    }

    /**
     * getRequestUrl may throw InstantiationException. It is only logged, and the failure callback
     * still runs.
     */
    private void tryRemoveETag() {
        try {
            ETagCache.removeETag(getRequestUrl());
        } catch (InstantiationException e) {
            Log.e(LOG_TAG, ":: onTaskFailed :: Could not remove ETag from cache" + e);
        }
    }

    private void invokeDatabaseUpdateFailed() {
        if (mUpdateListener != null) {
            mUpdateListener.onDatabaseUpdateFailed();
        }
    }

    public boolean isRunning() {
        return mStatus == Status.RUNNING;
    }

    /**
     * Typed with the result type, whereas the constructor accepts a raw UpdateListener.
     */
    public void setUpdateListener(UpdateListener<RequestResult> updateListener) {
        mUpdateListener = updateListener;
    }

    /**
     * Must pass this updater as the RequestListener so onResponse and onResponseFailed are
     * reached.
     */
    protected abstract void sendRequest();

    /**
     * Also used as the ETag cache key when a failure clears the tag.
     */
    protected abstract String getRequestUrl() throws InstantiationException;

    /**
     * Called once per non-304 response, so each call should return a new task.
     */
    protected abstract BasePersistJsonResponseTask<RequestResult> getPersistResponseTask();
}
