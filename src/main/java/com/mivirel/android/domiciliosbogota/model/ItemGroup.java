/*
 * Parcelable item group contract: a title and its list of option groups.
 */
package com.mivirel.android.domiciliosbogota.model;

import android.os.Parcelable;

import java.util.List;

public abstract class ItemGroup implements Parcelable {

    public abstract String getTitle();
    public abstract List<OptionGroup> getOptionGroups();

}
