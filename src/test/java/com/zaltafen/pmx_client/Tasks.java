/*
 * Test helper that runs a persist task on a JSON string through the app's background executor. It
 * pumps the main looper until the task's listener reports, fails the test if that report is an
 * exception, and otherwise returns the task's result.
 */
package com.zaltafen.pmx_client;

import static org.junit.Assert.assertNull;

import com.zaltafen.pmx_client.task.BaseTask;
import com.zaltafen.pmx_client.task.persistence.BasePersistJsonResponseTask;
import com.zaltafen.pmx_client.utils.Utils;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.function.Function;

/**
 * Runs a persist task on a JSON body the way the updaters do, and waits for its listener.
 */
public final class Tasks {

    public static <T> T persist(Function<BaseTask.TaskListener<T>, BasePersistJsonResponseTask<T>> taskFactory, String json) {
        // Slot 0 holds the result. Slot 1 marks completion: TRUE on success or the exception on
        // failure, so a task whose result is null still ends the wait.
        final Object[] outcome = new Object[2];
        BasePersistJsonResponseTask<T> task = taskFactory.apply(new BaseTask.TaskListener<T>() {
            @Override
            public void onTaskFinished(T result) {
                outcome[0] = result;
                outcome[1] = Boolean.TRUE;
            }

            @Override
            public void onTaskFailed(Exception exception) {
                outcome[1] = exception;
            }
        });
        Utils.executeBackgroundTask(task, new BufferedReader(new StringReader(json)));
        Await.until(() -> outcome[1] != null);
        // Passes null on success, so assertNull fails only when the task reported an exception,
        // and the failure then shows that exception.
        assertNull(outcome[1] instanceof Exception ? outcome[1] : null);
        @SuppressWarnings("unchecked")
        T result = (T) outcome[0];
        return result;
    }
}
