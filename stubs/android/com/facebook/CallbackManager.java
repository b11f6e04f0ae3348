/*
 * Stand-in for the Facebook SDK (a sign-in service that cannot be reached here): no Facebook
 * activity is started, so no activity result is ever Facebook's; the stand-in LoginManager
 * answers the registered callback itself.
 */
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    return false;
                }
            };
        }
    }
}
