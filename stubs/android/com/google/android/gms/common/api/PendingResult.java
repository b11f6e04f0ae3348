/*
 * Stand-in for Google Play services (no registry here serves it): a result that the stand-ins
 * have already made. A callback gets it posted to the main thread, as Play services deliver
 * results; await returns it at once.
 */
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

public class PendingResult<R extends Result> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(final ResultCallback<? super R> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(result);
            }
        });
    }

    public void setResultCallback(ResultCallback<? super R> callback, long time, TimeUnit units) {
        setResultCallback(callback);
    }

    public R await(long time, TimeUnit units) {
        return result;
    }
}
