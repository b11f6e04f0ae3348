/*
 * Stand-in for New Relic's instrumentation (no registry here serves it): each wrapper makes the
 * real call it wraps and measures nothing.
 */
package com.newrelic.agent.android.instrumentation;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONObjectInstrumentation {

    public static JSONObject init(String json) throws JSONException {
        return new JSONObject(json);
    }

    public static String toString(JSONObject jsonObject) {
        return jsonObject.toString();
    }
}
