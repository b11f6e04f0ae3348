/*
 * Stand-in for Google Play services Tag Manager (no registry here serves it): the data layer.
 * A push merges its keys into the layer's model (an event push also sets "event"); get reads a
 * key back. Nothing is sent anywhere.
 */
package com.google.android.gms.tagmanager;

import java.util.HashMap;
import java.util.Map;

public class DataLayer {
    private final Map<String, Object> model = new HashMap<String, Object>();

    DataLayer() {
    }

    /** Builds a mutable map from alternating String keys and values. */
    public static Map<String, Object> mapOf(Object... objects) {
        if (objects.length % 2 != 0) {
            throw new IllegalArgumentException("expected an even number of arguments");
        }
        Map<String, Object> map = new HashMap<String, Object>();
        for (int i = 0; i < objects.length; i += 2) {
            if (!(objects[i] instanceof String)) {
                throw new IllegalArgumentException("key is not a string: " + objects[i]);
            }
            map.put((String) objects[i], objects[i + 1]);
        }
        return map;
    }

    public synchronized void push(Map<String, Object> update) {
        model.putAll(update);
    }

    public void pushEvent(String eventName, Map<String, Object> update) {
        Map<String, Object> map = new HashMap<String, Object>(update);
        map.put("event", eventName);
        push(map);
    }

    public synchronized Object get(String key) {
        return model.get(key);
    }
}
