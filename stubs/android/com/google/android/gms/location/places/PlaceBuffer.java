/*
 * Stand-in for Google Play services Places (no registry here serves it): the answer of a place
 * lookup; it holds no place.
 */
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.Collections;
import java.util.List;

public class PlaceBuffer implements Result {
    private final Status status;
    private final List<Object> places = Collections.emptyList();

    public PlaceBuffer(Status status) {
        this.status = status;
    }

    @Override
    public Status getStatus() {
        return status;
    }

    public Object get(int position) {
        return places.get(position);
    }

    public CharSequence getAttributions() {
        return null;
    }

    public void release() {
    }
}
