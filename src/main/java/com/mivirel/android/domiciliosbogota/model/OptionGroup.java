/*
 * Parcelable option group contract: a name and the Option values it offers.
 */
package com.mivirel.android.domiciliosbogota.model;

import android.os.Parcelable;

import java.util.List;

public abstract class OptionGroup implements Parcelable {

    public abstract String getName();
    public abstract List<Option> getOptions();

}
