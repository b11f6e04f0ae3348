/*
 * Stand-in for New Relic's instrumentation (no registry here serves it): each wrapper makes the
 * real call it wraps and measures nothing.
 */
package com.newrelic.agent.android.instrumentation;

import android.os.AsyncTask;

public class AsyncTaskInstrumentation {

    @SafeVarargs
    public static <Params, Progress, Result> AsyncTask<Params, Progress, Result> execute(
            AsyncTask<Params, Progress, Result> task, Params... params) {
        return task.execute(params);
    }
}
