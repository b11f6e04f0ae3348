/*
 * Opens the order-delay screen the way a tapped push does and checks what it shows for a delay,
 * for a rejection, for alerts it does not split and for an unparseable message. Each screen is
 * started with the saved intent inside the notification's content intent, so it gets exactly the
 * extras the push code packs. Both exits, the finish button and back, must start the home screen
 * with only the clear-top flag and finish this screen.
 */
package com.mivirel.android.domiciliosbogota.ui;

import com.mivirel.android.domiciliosbogota.AppTest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivirel.android.domiciliosbogota.gcm.PushNotificationTest;
import com.mivirel.android.peru.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** J26: the push of a delayed or rejected order opens this screen, which shows the restaurant's answer. */
public class OrderDelayActivityTest extends AppTest {

    private static OrderDelayActivity openPush(String response) {
        // The saved intent is what tapping the notification would send. setup() takes the activity
        // through create, start and resume.
        Intent tapped = shadowOf(PushNotificationTest.push(response).contentIntent).getSavedIntent();
        return Robolectric.buildActivity(OrderDelayActivity.class, tapped).setup().get();
    }

    private static String text(OrderDelayActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void assertOpensHome(OrderDelayActivity screen) {
        Intent home = shadowOf(screen).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // The flags are compared as a whole, so any further flag on the home intent fails this
        // check.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, home.getFlags());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void delayShowsTheTimeAndRejectionTheReasonThenHome() {
        // estado_id 2 is a delay. The alert is cut before the minutes: "Tu pedido llegará en" goes
        // to lab_result and " 40 minutos", with its leading space, goes to lab_delay. The reason
        // line is hidden.
        OrderDelayActivity delay = openPush("{\"estado_id\":\"2\",\"alert\":\"Tu pedido llegará en 40 minutos\"}");
        assertEquals("Tu pedido llegará en", text(delay, R.id.lab_result));
        assertEquals(" 40 minutos", text(delay, R.id.lab_delay));
        assertEquals(View.GONE, delay.findViewById(R.id.lab_razon).getVisibility());
        delay.findViewById(R.id.but_finish).performClick();
        assertOpensHome(delay);

        // estado_id 4 is a rejection. The alert gets " : " appended, msg fills the reason line,
        // the delay line is hidden and the rejected image is loaded.
        OrderDelayActivity rejected = openPush("{\"estado_id\":\"4\",\"alert\":\"Tu pedido fue rechazado\","
                + "\"msg\":\"Sin domiciliarios\",\"establecimiento\":\"Burger Norte\"}");
        assertEquals("Tu pedido fue rechazado : ", text(rejected, R.id.lab_result));
        assertEquals("Sin domiciliarios", text(rejected, R.id.lab_razon));
        assertEquals(View.GONE, rejected.findViewById(R.id.lab_delay).getVisibility());
        assertEquals(R.drawable.rechazado, shadowOf(((ImageView) rejected.findViewById(R.id.img_result)).getDrawable()).getCreatedFromResId());
        rejected.onBackPressed();
        assertOpensHome(rejected);
    }

    @Test
    public void aDelayAlertWithoutTheDelayMarkerIsShownWhole() {
        // A bare word, and an alert that names minutes in another phrasing, both stay whole in
        // lab_result with an empty delay line, so a number of minutes alone does not cause the
        // cut.
        OrderDelayActivity brief = openPush("{\"estado_id\":\"2\",\"alert\":\"Demora\"}");
        assertEquals("Demora", text(brief, R.id.lab_result));
        assertEquals("", text(brief, R.id.lab_delay));
        OrderDelayActivity late = openPush("{\"estado_id\":\"2\",\"alert\":\"Tu pedido va con 20 minutos de retraso\"}");
        assertEquals("Tu pedido va con 20 minutos de retraso", text(late, R.id.lab_result));
        assertEquals("", text(late, R.id.lab_delay));
    }

    @Test
    public void malformedMessageKeepsTheDefaultTexts() {
        // The JSON lacks its closing brace and cannot be parsed. Passed straight in with isPush
        // set, it must leave lab_result empty and the reason line visible, as if no branch had
        // run.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrderDelayActivity.class)
                .putExtra("message", "{\"estado_id\":\"2\"").putExtra("isPush", true);
        OrderDelayActivity screen = Robolectric.buildActivity(OrderDelayActivity.class, intent).setup().get();
        assertEquals("", text(screen, R.id.lab_result));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.lab_razon).getVisibility());
    }
}
