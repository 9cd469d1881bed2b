/*
 * Callback that receives the result of a finished task, typed by Result.
 */
package com.zaltafen.pmx_client.listener;

public interface AutomatikInvokerTaskListener<Result> {

    public void onTaskFinished(Result result);
}
