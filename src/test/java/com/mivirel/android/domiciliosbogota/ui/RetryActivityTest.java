/*
 * Checks the retry screen in two ways. The first test starts the backend only to take its URL,
 * stops it, and lets the splash fail, then follows the splash's next intent into RetryActivity,
 * clicks retry and checks the relaunch. The second builds RetryActivity directly with a "msg"
 * extra and reads the text it shows. shownText is the one reader of the error label that both
 * tests compare against.
 */
package com.mivirel.android.domiciliosbogota.ui;

import com.mivirel.android.domiciliosbogota.AppTest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.mivirel.android.domiciliosbogota.model.AppConfig;
import com.mivirel.android.peru.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.BackendStandIn;

/** J34: when the launcher cannot reach the backend it opens the retry screen, whose button starts the app again. */
public class RetryActivityTest extends AppTest {

    private static String shownText(RetryActivity retry) {
        return ((TextView) retry.findViewById(R.id.text_error_retry)).getText().toString();
    }

    @Test
    public void splashWithoutBackendOffersRetryThatRelaunchesTheApp() throws Exception {
        BackendStandIn backend = new BackendStandIn();
        // Starting and then stopping the backend leaves AppConfig.apiUrl pointing at an address
        // that no longer answers, so the splash's start-up request fails.
        AppConfig.apiUrl = backend.start();
        backend.stop();
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        waitFor(splash::isFinishing);
        Intent opened = shadowOf(splash).getNextStartedActivity();
        assertEquals(RetryActivity.class.getName(), opened.getComponent().getClassName());

        RetryActivity retry = Robolectric.buildActivity(RetryActivity.class, opened).setup().get();
        assertEquals("Ocurrió un error. Inténtalo de nuevo.", shownText(retry));
        retry.findViewById(R.id.retry_button).performClick();
        Intent relaunch = shadowOf(retry).getNextStartedActivity();
        assertEquals(SplashScreenActivity.class.getName(), relaunch.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TOP is one bit of the flags mask. The AND is nonzero only when that
        // bit is set, whatever other flags the relaunch intent carries.
        assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void givenMessageIsShownAndAnEmptyOneFallsBackToTheDefault() {
        // Each case gets its own copy of this base intent, so the "msg" extra of one screen never
        // reaches the other.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RetryActivity.class);
        assertEquals("Sin conexión", shownText(Robolectric.buildActivity(RetryActivity.class,
                new Intent(intent).putExtra("msg", "Sin conexión")).setup().get()));
        // An empty message counts as no message: the screen falls back to the same default text
        // the failed splash produced.
        assertEquals("Ocurrió un error. Inténtalo de nuevo.", shownText(Robolectric.buildActivity(RetryActivity.class,
                new Intent(intent).putExtra("msg", "")).setup().get()));
    }
}
