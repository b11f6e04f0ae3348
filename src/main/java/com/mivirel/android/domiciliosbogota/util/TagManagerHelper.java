package com.mivirel.android.domiciliosbogota.util;

import com.google.android.gms.tagmanager.ContainerHolder;

public class TagManagerHelper {
    private static ContainerHolder containerHolder;

    /**
     * Stores the container holder.
     * @param containerHolder An asynchronous container holder which will return the container once
     *                        ready.
     */
    public static void setContainerHolder(ContainerHolder containerHolder) {
        // Replaces any earlier holder; only the last one stored is kept.
        TagManagerHelper.containerHolder = containerHolder;
    }
}
