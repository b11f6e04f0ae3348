/*
 * Stand-in for New Relic's instrumentation (no registry here serves it): each wrapper makes the
 * real call it wraps and measures nothing.
 */
package com.newrelic.agent.android.instrumentation;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;

public class HttpInstrumentation {

    public static HttpResponse execute(HttpClient client, HttpUriRequest request) throws IOException {
        return client.execute(request);
    }
}
