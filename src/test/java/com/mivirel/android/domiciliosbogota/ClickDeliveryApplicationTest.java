/*
 * Each test writes its own entries to the "settings" preferences, launches the splash through
 * launch and then reads the Tag Manager data layer and the first-run flag. The preferences and the
 * data layer both come from the sandbox's running application, so the values the splash writes are
 * the ones read here. The BackendSession rule wraps every test.
 */
package com.mivirel.android.domiciliosbogota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;
import com.mivirel.android.domiciliosbogota.ui.BackendSession;
import com.mivirel.android.domiciliosbogota.ui.ChangeLocationActivity;
import com.mivirel.android.domiciliosbogota.ui.SplashScreenActivity;

import org.junit.Rule;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * J1: the first screen of the app (the splash, launched from a campaign link) sends the app-opened
 * event once with the link's utm values and stores PREFERENCE_FIRST_RUN; without a COUNTRY_ID the
 * event is skipped and the start-up goes on.
 */
public class ClickDeliveryApplicationTest extends AppTest {
    @Rule
    public final BackendSession backend = new BackendSession();

    /**
     * Mode 0 is Context.MODE_PRIVATE; the name "settings" must match the file the app writes.
     */
    private final SharedPreferences settings = RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0);
    private final DataLayer dataLayer = TagManager.getInstance(RuntimeEnvironment.getApplication()).getDataLayer();

    @Test
    public void firstScreenSendsTheAppOpenedEventOnceWithTheLinksCampaign() {
        // commit writes synchronously, so the country is stored before the splash reads it.
        settings.edit().putString("COUNTRY_ID", "1").commit();
        launch("mail-dic", "navidad");
        // The data layer keeps the last value pushed for each key, so these reads show what the
        // launch pushed.
        assertEquals("app.opened", dataLayer.get("event"));
        assertEquals("mail-dic", dataLayer.get("source"));
        assertEquals("navidad", dataLayer.get("campaign"));
        assertEquals("email", dataLayer.get("medium"));
        // The default is true, so the check passes only if the app wrote false.
        assertFalse(settings.getBoolean("PREFERENCE_FIRST_RUN", true));

        // a second screen while the first is still there sends nothing
        launch("otra-fuente", "otra");
        // The source is still the first link's, so the second launch pushed no event.
        assertEquals("mail-dic", dataLayer.get("source"));
    }

    @Test
    public void aSavedPointWithoutLongitudeStillRecordsTheFirstLaunch() {
        // The saved point holds only a latitude, with no comma and no longitude.
        settings.edit().putString("COUNTRY_ID", "1").putString("gps", "4.6").commit();
        launch("mail-dic", "navidad");
        assertFalse(settings.getBoolean("PREFERENCE_FIRST_RUN", true));
    }

    @Test
    public void withoutCountryTheEventIsSkippedAndStartUpGoesOn() throws Exception {
        SplashScreenActivity splash = launch("sin-pais", "ninguna");
        // Only this launch's source is required to be absent from the data layer.
        assertNotEquals("sin-pais", dataLayer.get("source"));
        // contains, not getBoolean: the flag must not be written at all.
        assertFalse(settings.contains("PREFERENCE_FIRST_RUN"));
        // waitFor idles the main looper until the splash finishes, failing after 10 s.
        waitFor(splash::isFinishing);
        assertEquals(ChangeLocationActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Builds a VIEW intent aimed at SplashScreenActivity whose link carries the given utm_source
     * and utm_campaign, with utm_medium fixed at email; setup runs the activity through create,
     * start and resume.
     */
    private static SplashScreenActivity launch(String source, String campaign) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/abrir?utm_source=" + source
                + "&utm_campaign=" + campaign + "&utm_medium=email"), RuntimeEnvironment.getApplication(), SplashScreenActivity.class);
        return Robolectric.buildActivity(SplashScreenActivity.class, intent).setup().get();
    }
}
