/*
 * Stand-in for the Appboy SDK (no registry here serves it): event properties that keep nothing;
 * addProperty returns this for chaining.
 */
package com.appboy.models.outgoing;

public class AppboyProperties {

    public AppboyProperties() {
    }

    public AppboyProperties addProperty(String key, String value) {
        return this;
    }

    public AppboyProperties addProperty(String key, boolean value) {
        return this;
    }
}
