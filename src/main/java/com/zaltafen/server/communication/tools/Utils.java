/*
 * Starts an AsyncTask on the platform's shared AsyncTask thread pool. Before that, it raises the
 * pool's core size to its maximum, so the pool adds threads up to that maximum before it queues
 * tasks.
 */
package com.zaltafen.server.communication.tools;

import android.os.AsyncTask;
import android.util.Log;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Helpers of the server library, which does not depend on the app.
 */
public class Utils {

	private static final String LOG_TAG = Utils.class.getSimpleName();

	public static <Params, Progress, Result> void executeBackgroundTask(AsyncTask<Params, Progress, Result> task,
			Params... parameters) {
		try {
			ThreadPoolExecutor threadPool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
			// Raising the core size changes the shared pool for every later AsyncTask in the
			// process, not only this one.
			threadPool.setCorePoolSize(threadPool.getMaximumPoolSize());
			if (parameters != null && parameters.length > 0) {
				task.executeOnExecutor(threadPool, parameters);
			} else {
				// Without parameters the task is given a null array, so doInBackground receives
				// null rather than an empty array.
				task.executeOnExecutor(threadPool, (Params[]) null);
			}
		} catch (RejectedExecutionException e) {
			Log.e(LOG_TAG, "Exception while execute BackgroundTask: " + e);
		}
	}
}
