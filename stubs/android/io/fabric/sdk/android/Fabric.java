/*
 * Stand-in for Fabric (no registry here serves it): starting kits does nothing, nothing is sent.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    private static final Fabric instance = new Fabric();

    private Fabric() {
    }

    public static Fabric with(Context context, Kit... kits) {
        return instance;
    }
}
