/*
 * Both tests go through push, which plays the system's delivery and reads back notification id 1
 * from the shadow NotificationManager. The first test pushes two payloads in turn, checking the
 * target screen and extras of each and that only one notification remains. The second feeds four
 * payloads that must each leave id 1 empty. Because push returns the notification under the fixed
 * id 1, a payload that posted under another id would look like no notification here.
 */
package com.mivirel.android.domiciliosbogota.gcm;

import com.mivirel.android.domiciliosbogota.AppTest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.mivirel.android.domiciliosbogota.ui.OrderDelayActivity;
import com.mivirel.android.domiciliosbogota.ui.SplashScreenActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** J3: a GCM message reaches the receiver, the service shows one notification that opens the screen of its estado_id. */
public class PushNotificationTest extends AppTest {

    /**
     * Delivers a GCM message as the system does (a broadcast to the app's receiver, with the payload under
     * "response" when given) and runs the service the receiver starts. Returns notification 1, or null.
     */
    public static Notification push(String response) {
        Application app = RuntimeEnvironment.getApplication();
        // The GCM receive action, the package as category and setPackage keep the broadcast within
        // this app; from and collapse_key are fixed values.
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .setPackage(app.getPackageName()).putExtra("from", "123456").putExtra("collapse_key", "do_not_collapse");
        if (response != null) message.putExtra("response", response);
        app.sendBroadcast(message);
        // Idling the main looper runs the receiver, which only starts the service.
        shadowOf(Looper.getMainLooper()).idle();
        // Fails with a null pointer if the receiver started no service.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        // The started service is only recorded, so it is created here and onHandleIntent called on
        // the test thread; the notification is therefore posted before push returns.
        Robolectric.buildIntentService(GcmIntentService.class, started).create().get().onHandleIntent(started);
        // Null when nothing was posted under id 1.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    @Test
    public void eachPushReplacesTheNotificationAndOpensTheScreenOfItsState() throws Exception {
        // estado_id 2 opens OrderDelayActivity, which gets the whole payload as "message".
        String delay = "{\"estado_id\":\"2\",\"alert\":\"Tu pedido llegará en 40 minutos\"}";
        Notification shown = push(delay);
        assertEquals("Domicilios", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Tu pedido llegará en 40 minutos", shown.extras.getString(Notification.EXTRA_TEXT));
        Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(OrderDelayActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals(delay, opens.getStringExtra("message"));
        assertTrue(opens.getBooleanExtra("isPush", false));

        // estado_id 11 opens the splash with isChat and the order number.
        shown = push("{\"estado_id\":\"11\",\"numero_orden\":\"3001\",\"msg\":\"Tienes un mensaje\"}");
        // One notification after two pushes: the second replaced the first under the same id.
        assertEquals(1, shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).size());
        assertEquals("Tienes un mensaje", shown.extras.getString(Notification.EXTRA_TEXT));
        opens = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(SplashScreenActivity.class.getName(), opens.getComponent().getClassName());
        assertTrue(opens.getBooleanExtra("isChat", false));
        assertEquals("3001", opens.getStringExtra("numero_orden"));
    }

    @Test
    public void noNotificationWithoutPayloadOrStateForStateZeroOrForAGuestsFeedback() {
        // No payload, no estado_id, estado_id 0, and a payload carrying feedback.
        assertNull(push(null));
        assertNull(push("{\"msg\":\"sin estado\"}"));
        assertNull(push("{\"estado_id\":\"0\",\"msg\":\"nada\"}"));
        assertNull(push("{\"estado_id\":\"1\",\"feedback\":\"1\"}"));
    }
}
