/*
 * Pairs an option's text with whether it is selected, both fixed at construction; toString returns
 * only the text, so string conversion shows just the value.
 */
package com.mivirel.android.domiciliosbogota.model;

public class Option {

    private String value;
    private boolean selected;

    public Option(String value, boolean selected) {
        this.value = value;
        this.selected = selected;
    }

    public static Option of(String value, boolean selected) {
        return new Option(value, selected);
    }

    public String getValue() {
        return value;
    }

    public boolean isSelected() {
        return selected;
    }

    @Override
    public String toString() {
        return value;
    }
}
