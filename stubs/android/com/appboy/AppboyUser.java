/*
 * Stand-in for the Appboy SDK (no registry here serves it): the current user; attributes are
 * dropped.
 */
package com.appboy;

public class AppboyUser {

    AppboyUser() {
    }

    public void setFirstName(String firstName) {
    }

    public void setEmail(String email) {
    }

    public void setPhoneNumber(String phoneNumber) {
    }

    public void setCustomUserAttribute(String key, String value) {
    }

    public void setCustomUserAttribute(String key, boolean value) {
    }

    public void unsetCustomUserAttribute(String key) {
    }

    public void setCustomAttributeArray(String key, String[] values) {
    }
}
