/*
 * Stand-in for the Adjust SDK (no registry here serves it): the attribution listener type;
 * nothing here calls it.
 */
package com.adjust.sdk;

public interface OnAttributionChangedListener {
    void onAttributionChanged(AdjustAttribution attribution);
}
