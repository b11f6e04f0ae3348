/*
 * Stand-in for Google Play services Tag Manager (no registry here serves it): an empty container;
 * it has no tags or macros, so registered callbacks are never called.
 */
package com.google.android.gms.tagmanager;

import java.util.Map;

public class Container {

    Container() {
    }

    public void registerFunctionCallMacroCallback(String customMacroName,
            FunctionCallMacroCallback customMacroCallback) {
    }

    public void registerFunctionCallTagCallback(String customTagName,
            FunctionCallTagCallback customTagCallback) {
    }

    public interface FunctionCallMacroCallback {
        Object getValue(String functionName, Map<String, Object> parameters);
    }

    public interface FunctionCallTagCallback {
        void execute(String tagName, Map<String, Object> parameters);
    }
}
