/*
 * Stand-in for the Adjust SDK (no registry here serves it): install attribution; every field
 * stays null because no attribution ever arrives here.
 */
package com.adjust.sdk;

public class AdjustAttribution {
    public String trackerToken;
    public String trackerName;
    public String network;
    public String campaign;
    public String adgroup;
    public String creative;
    public String clickLabel;

    public AdjustAttribution() {
    }
}
