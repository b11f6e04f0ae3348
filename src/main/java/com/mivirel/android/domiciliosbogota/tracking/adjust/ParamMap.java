/*
 * HashMap of Adjust parameters whose extra put also accepts EventParam keys.
 */
package com.mivirel.android.domiciliosbogota.tracking.adjust;

import java.util.HashMap;

public class ParamMap extends HashMap<String, String> {

    public void put(EventParam key, String value) {
        put(key.getValue(), value);
    }
}
