/*
 * Stand-in for the Adjust SDK (no registry here serves it): an event that keeps nothing.
 */
package com.adjust.sdk;

public class AdjustEvent {

    public AdjustEvent(String eventToken) {
    }

    public void addCallbackParameter(String key, String value) {
    }

    public void addPartnerParameter(String key, String value) {
    }

    public void setRevenue(double revenue, String currency) {
    }
}
