/*
 * Stand-in for Google Play services app indexing (no registry here serves it): a user action;
 * nothing is indexed, so it keeps nothing.
 */
package com.google.android.gms.appindexing;

public final class Action {
    public static final String TYPE_VIEW = "http://schema.org/ViewAction";
    public static final String STATUS_TYPE_COMPLETED = "http://schema.org/CompletedActionStatus";

    Action() {
    }

    public static final class Builder {

        public Builder(String actionType) {
        }

        public Builder setObject(Thing thing) {
            return this;
        }

        public Builder setActionStatus(String actionStatusType) {
            return this;
        }

        public Action build() {
            return new Action();
        }
    }
}
