/*
 * Checks that the login dialog's terms link on the address screen starts the web screen with the
 * city's terms address. It then checks that the web screen loads that address with JavaScript on
 * and hides its progress view once the page finishes. A second case checks that a city config
 * lacking both link keys makes the terms and policy taps start nothing. Both cases read the city
 * config that the GuestSession rule keeps in settings; the @Before method parses it into city.
 */
package com.mivirel.android.domiciliosbogota.ui;

import com.mivirel.android.domiciliosbogota.AppTest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.mivirel.android.domiciliosbogota.ui.WebView.WebViewActivity;
import com.mivirel.android.peru.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/** J33: the login dialog's terms link opens the city's terms page in the web screen. */
public class WebViewActivityTest extends AppTest {
    @Rule
    public final GuestSession session = new GuestSession();
    /**
     * Parsed again before each test, so an edit made by one test never reaches another test.
     */
    private JSONObject city;

    @Before
    public void startAsANewGuest() throws Exception {
        city = new JSONObject(session.settings.getString("JSON_INIT_CONFIG_CITY", ""));
        // Granted before any screen is built, so the address screen each test builds starts with
        // location permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** A guest on the address screen taps the login icon: the login dialog's view. */
    private static View openLoginDialog(WhereAreYouActivity screen) {
        screen.getCustomActionBar().getCustomView().findViewById(R.id.image_login).performClick();
        // Running the main looper's pending work lets the fragment transaction started by the
        // click finish, so the "login" fragment exists when it is looked up by tag.
        shadowOf(Looper.getMainLooper()).idle();
        return screen.getSupportFragmentManager().findFragmentByTag("login").getView();
    }

    @Test
    public void termsLinkShowsTheCitysTermsPage() throws Exception {
        WhereAreYouActivity screen = Robolectric.buildActivity(WhereAreYouActivity.class).setup().get();
        openLoginDialog(screen).findViewById(R.id.text_terms_link).performClick();
        // Takes the started intent off the queue; the assertion below compares its "URL" extra
        // with the config value.
        Intent opened = shadowOf(screen).getNextStartedActivity();
        String terms = city.getString("terminos_condiciones");
        assertEquals(terms, opened.getStringExtra("URL"));

        // Built from that same intent, so the web screen reads the URL extra the dialog put there.
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, opened).setup().get();
        WebView web = page.findViewById(R.id.webView);
        ShadowWebView shadow = shadowOf(web);
        assertEquals(terms, shadow.getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertEquals(View.VISIBLE, page.findViewById(R.id.progressBar_container).getVisibility());
        // False means the client lets the WebView load the terms page itself instead of handling
        // it elsewhere.
        assertFalse(shadow.getWebViewClient().shouldOverrideUrlLoading(web, terms));
        // Called by hand because no page really loads here; finishing is what hides the progress
        // container.
        shadow.getWebViewClient().onPageFinished(web, terms);
        assertEquals(View.GONE, page.findViewById(R.id.progressBar_container).getVisibility());
    }

    @Test
    public void aCityConfigWithoutTheLinksOpensNothing() {
        city.remove("terminos_condiciones");
        city.remove("politica_privacidad");
        // Committed before the screen is built, so the screen reads the config without the two
        // links.
        session.settings.edit().putString("JSON_INIT_CONFIG_CITY", city.toString()).commit();
        WhereAreYouActivity screen = Robolectric.buildActivity(WhereAreYouActivity.class).setup().get();
        View dialog = openLoginDialog(screen);
        dialog.findViewById(R.id.text_terms_link).performClick();
        dialog.findViewById(R.id.text_policy_data).performClick();
        // Null means neither tap started any activity.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }
}
