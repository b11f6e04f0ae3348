/*
 * Stand-in for Google Play services app indexing (no registry here serves it): an indexed item;
 * nothing is indexed, so it keeps nothing.
 */
package com.google.android.gms.appindexing;

import android.net.Uri;

public class Thing {

    Thing() {
    }

    public static class Builder {

        public Builder setName(String name) {
            return this;
        }

        public Builder setUrl(Uri url) {
            return this;
        }

        public Thing build() {
            return new Thing();
        }
    }
}
