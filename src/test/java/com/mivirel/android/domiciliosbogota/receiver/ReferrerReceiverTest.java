/*
 * broadcast sends the intent and idles the main looper, so the app's manifest receiver has run
 * before any assertion. Results are read from the "referrer" preferences.
 */
package com.mivirel.android.domiciliosbogota.receiver;

import com.mivirel.android.domiciliosbogota.AppTest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** J4: the Play Store's install-referrer broadcast stores the decoded campaign referrer. */
public class ReferrerReceiverTest extends AppTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences stored = app.getSharedPreferences("referrer", 0);

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void installReferrerIsStoredDecoded() {
        // The extra is percent-encoded: %3D is '=' and %26 is '&'.
        broadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
                .putExtra("referrer", "utm_source%3Dgoogle%26utm_medium%3Dcpc%26utm_campaign%3Dlanzamiento"));
        assertEquals("utm_source=google&utm_medium=cpc&utm_campaign=lanzamiento", stored.getString("referrer", null));
    }

    @Test
    public void broadcastWithoutReferrerOrActionStoresNothing() {
        broadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName()));
        // Called directly with an intent that has no action, so the manifest filter is bypassed
        // and the receiver itself must ignore it.
        new ReferrerReceiver().onReceive(app, new Intent().putExtra("referrer", "utm_source%3Dgoogle"));
        // Neither the empty broadcast nor the actionless call wrote the key.
        assertFalse(stored.contains("referrer"));
    }
}
