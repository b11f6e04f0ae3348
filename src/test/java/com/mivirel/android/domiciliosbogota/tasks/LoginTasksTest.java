package com.mivirel.android.domiciliosbogota.tasks;

import static org.junit.Assert.assertEquals;

import com.mivirel.android.domiciliosbogota.util.DeliveryUtils;

import org.junit.Test;

import java.util.List;

import standin.BackendStandIn;

/** E-mail and Facebook login, and the registered user's OAuth token (J2, J21). */
public class LoginTasksTest extends BackendTaskTest {

    @Test
    public void emailLoginWithTheRightAndAWrongPassword() throws Exception {
        // encrypted encrypts the password with the bundled api4.pem key, as the app sends it.
        run(new LoginTask(screen, settings, settings.edit()), "ana@example.com", encrypted("secreto123"));
        assertEquals(1, screen.status);
        assertEquals("101", json().getJSONObject("data").getJSONObject("User").getString("id"));
        assertEquals(backend.state().userByEmail("ana@example.com").getString("authorization_token"),
                settings.getString("authorization_token", ""));
        // A wrong password gives status 3.
        assertEquals(3, run(new LoginTask(screen, settings, settings.edit()), "ana@example.com", encrypted("otra")).status);
    }

    @Test
    public void facebookTokenLogsItsUserIn() throws Exception {
        run(new FacebookLoginTask(settings.edit(), settings, screen), "fb-test-token");
        assertEquals(1, screen.status);
        assertEquals("102", json().getJSONObject("data").getJSONObject("User").getString("id"));
        assertEquals(0, run(new FacebookLoginTask(settings.edit(), settings, screen), "unknown-token").status);
    }

    @Test
    public void anExpiredTokenIsRenewedOnceAndTheCallIsSentAgain() throws Exception {
        backend.expireTokens();
        assertEquals(1, run(new CityInfoTask(screen), "1", DeliveryUtils.getApiClientId()).status);
        // Two token requests: the one at set-up and the one renewal after the call was refused.
        assertEquals(2, backend.received("/oauth/request_token").size());
    }

    @Test
    public void registeredUserRenewsItsTokenWithTheLoginVerifier() throws Exception {
        run(new LoginTask(screen, settings, settings.edit()), "ana@example.com", encrypted("secreto123"));
        // this bare screen stores no user, so the session that the login queues opens as a guest: let it end first
        finishBackgroundWork();
        // Marks the stored user as registered so the next refresh takes the login path.
        settings.edit().putBoolean("IS_GUEST", false).putString("User", "101").putString("email", "ana@example.com").commit();
        DeliveryUtils.refreshOAuthToken(settings);
        List<BackendStandIn.Received> authorized = backend.received("/oauth/authorize");
        // The latest authorize request carries the stored authorization_token as oauth_verifier.
        assertEquals(settings.getString("authorization_token", ""),
                authorized.get(authorized.size() - 1).params.get("oauth_verifier"));
        // The renewed token is accepted on a normal call.
        assertEquals(1, run(new CityInfoTask(screen), "1", DeliveryUtils.getApiClientId()).status);
    }
}
