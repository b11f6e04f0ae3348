/*
 * Stand-in for Google Play services (no registry here serves it): the result of an API call.
 */
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
