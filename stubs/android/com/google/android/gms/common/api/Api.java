/*
 * Stand-in for Google Play services (no registry here serves it): an API that a GoogleApiClient
 * is built with; it carries nothing.
 */
package com.google.android.gms.common.api;

public final class Api {
}
