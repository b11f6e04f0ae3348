/*
 * Stand-in for New Relic's instrumentation (no registry here serves it): each wrapper makes the
 * real call it wraps and measures nothing.
 */
package com.newrelic.agent.android.instrumentation;

import org.json.JSONArray;
import org.json.JSONException;

public class JSONArrayInstrumentation {

    public static JSONArray init(String json) throws JSONException {
        return new JSONArray(json);
    }
}
