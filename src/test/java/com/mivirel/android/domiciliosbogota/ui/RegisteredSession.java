package com.mivirel.android.domiciliosbogota.ui;

import static com.mivirel.android.domiciliosbogota.AppTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.widget.ListView;

import com.mivirel.android.domiciliosbogota.util.DeliveryUtils;
import com.mivirel.android.peru.R;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * A rule for Home's tests: the backend stand-in, Ana (id 101) logged in as LoginTask and
 * AbstractLoginActivity.onLoginResponse leave her, on a device that lets the app locate it, and the
 * launch of the app, whose splash starts the signed session, stores the start-up data and opens Home.
 */
final class RegisteredSession extends BackendSession {

    @Override
    protected void before() throws Exception {
        super.before();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        String password = DeliveryUtils.encryptWithPemKey("secreto123", app.getAssets().open("api4.pem"));
        JSONObject user = backend.state().login("ana@example.com", password).getJSONObject("data").getJSONObject("User");
        settings.edit().putString("authorization_token", user.getString("authorization_token"))
                .putString("User", user.getString("id")).putString("nombre", user.getString("nombre"))
                .putString("documento", user.getString("documento")).putString("email", user.getString("email"))
                .putBoolean("IS_GUEST", false).putString("PASS_ENCRYPT", password)
                .putBoolean("ALREADY_FORCED_LOGOUT", true).putBoolean("PASS_IS_ENCRYPT", true).commit();
    }

    /** Launches the app from its splash and opens the Home it starts, with its saved addresses loaded. */
    HomeActivity openHome() throws Exception {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        waitFor(splash::isFinishing);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        ListView addresses = home.findViewById(R.id.list_address_home);
        waitFor(() -> addresses.getAdapter() != null);
        return home;
    }
}
