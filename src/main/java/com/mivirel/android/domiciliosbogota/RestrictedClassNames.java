/*
 * Holds a fixed-size list of two class names: the runtime's VMStack and DeliveryUtils's canonical
 * name.
 */
package com.mivirel.android.domiciliosbogota;

import com.mivirel.android.domiciliosbogota.util.DeliveryUtils;

import java.util.Arrays;
import java.util.List;

public interface RestrictedClassNames {
    public static final List<String> blockedClassNames = Arrays.asList(new String[]{"dalvik.system.VMStack", DeliveryUtils.class.getCanonicalName()});
}
