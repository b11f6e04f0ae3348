/*
 * Stand-in for Google Play services (no registry here serves it): receives a PendingResult's
 * result.
 */
package com.google.android.gms.common.api;

public interface ResultCallback<R extends Result> {
    void onResult(R result);
}
