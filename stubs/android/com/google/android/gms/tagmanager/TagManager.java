/*
 * Stand-in for Google Play services Tag Manager (no registry here serves it): one data layer that
 * keeps what is pushed, and a container load that answers at once with a loaded, empty container
 * (no tag or macro of it ever fires).
 */
package com.google.android.gms.tagmanager;

import android.content.Context;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class TagManager {
    private static TagManager instance;

    private final DataLayer dataLayer = new DataLayer();

    private TagManager() {
    }

    public static synchronized TagManager getInstance(Context context) {
        if (instance == null) {
            instance = new TagManager();
        }
        return instance;
    }

    public DataLayer getDataLayer() {
        return dataLayer;
    }

    public void setVerboseLoggingEnabled(boolean enableVerboseLogging) {
    }

    public PendingResult<ContainerHolder> loadContainerPreferNonDefault(String containerId,
            int defaultContainerResourceId) {
        final Container container = new Container();
        return new PendingResult<ContainerHolder>(new ContainerHolder() {
            @Override
            public Container getContainer() {
                return container;
            }

            @Override
            public void setContainerAvailableListener(ContainerAvailableListener listener) {
            }

            @Override
            public Status getStatus() {
                return Status.RESULT_SUCCESS;
            }
        });
    }
}
