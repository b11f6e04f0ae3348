/*
 * Drives the rating prompt that the post-order confirmation shows on some confirmations, through
 * its "like" dialog and then either "rate" or "feedback". The COUNT_SHOW_POPUP setting counts the
 * confirmations: a fresh session prompts on the second, and presetting 1 makes the next one
 * prompt. STILL_SHOW_POPUP is cleared only after the store opens. Every dialog is found by its
 * fragment tag after the main looper has idled. With activity checking on, a missing store or mail
 * app ends in a toast that leaves the settings as they were.
 */
package com.mivirel.android.domiciliosbogota.ui;

import com.mivirel.android.domiciliosbogota.AppTest;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

import com.mivirel.android.peru.R;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * J25: on the order confirmations of the rating cycle the app asks whether the user likes it; yes
 * leads to the store's rating page, no to a feedback e-mail to the city's call centre.
 */
public class RateAppPromptTest extends AppTest {
    @Rule
    public final GuestSession session = new GuestSession();

    @Test
    public void secondConfirmationAsksForARatingAndOpensTheStore() throws Exception {
        // In a fresh session the first confirmation shows no "like" dialog.
        assertNull(confirm().getSupportFragmentManager().findFragmentByTag("like"));
        PostOrderActivity second = confirm();
        assertEquals("Tu asesor de soporte ya est\u00e1 siguiendo tu pedido",
                ((TextView) second.findViewById(R.id.lab_mensaje)).getText().toString());
        answer(second, "like", R.id.but_confirm_alert);
        answer(second, "rate", R.id.but_confirm_alert);
        Intent store = shadowOf(second).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.mivirel.android.peru", store.getDataString());
        // Opening the store clears the flag that keeps the prompt coming back.
        assertFalse(session.settings.getBoolean("STILL_SHOW_POPUP", true));
    }

    @Test
    public void thePromptKeepsItsTextAndButtonsWhenTheScreenIsRecreated() throws Exception {
        session.settings.edit().putInt("COUNT_SHOW_POPUP", 1).commit();
        PostOrderActivity screen = Robolectric.buildActivity(PostOrderActivity.class,
                confirmation(session, "9001", "20001")).setup().recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        View like = ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("like")).getView();
        assertEquals(screen.getString(R.string.text_popup_do_you_like_app),
                ((TextView) like.findViewById(R.id.text_sure_alert)).getText().toString());
        assertTrue(like.findViewById(R.id.but_confirm_alert).isShown());
        answer(screen, "like", R.id.but_cancel_alert);
        // Answering no opens the feedback dialog, which must be showing.
        assertTrue(((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("feedback")).getDialog().isShowing());
    }

    @Test
    public void unhappyUserMailsTheCallCentreOnTheFifthConfirmation() throws Exception {
        // The counter is preset to 4, so this is the fifth confirmation. After it is answered the
        // counter is stored as 2.
        session.settings.edit().putInt("COUNT_SHOW_POPUP", 4).commit();
        PostOrderActivity fifth = confirm();
        answer(fifth, "like", R.id.but_cancel_alert);
        answer(fifth, "feedback", R.id.but_confirm_alert);
        Intent mail = shadowOf(fifth).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {"soporte@food-orders.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The subject carries the app's version name.
        assertEquals("Comentario app Ver. 1.0", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(2, session.settings.getInt("COUNT_SHOW_POPUP", 0));
    }

    @Test
    public void withoutStoreOrMailAppAToastAndMaybeLaterChangesNothing() throws Exception {
        // Activity checking on means no store app or mail app resolves.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        SharedPreferences settings = session.settings;
        settings.edit().putBoolean("STILL_SHOW_POPUP", true).putInt("COUNT_SHOW_POPUP", 1).commit();
        PostOrderActivity screen = confirm();
        answer(screen, "like", R.id.but_confirm_alert);
        answer(screen, "rate", R.id.but_confirm_alert);
        assertEquals("No se encuentra el PlayStore App, instalalo primero para calificarnos.", ShadowToast.getTextOfLatestToast());
        // A failed store launch leaves STILL_SHOW_POPUP true, so the prompt can show again.
        assertTrue(settings.getBoolean("STILL_SHOW_POPUP", false));

        settings.edit().putInt("COUNT_SHOW_POPUP", 1).commit();
        screen = confirm();
        answer(screen, "like", R.id.but_cancel_alert);
        answer(screen, "feedback", R.id.but_confirm_alert);
        assertEquals("No tienes una aplicacion de correo electronico disponible.", ShadowToast.getTextOfLatestToast());

        // The counter is set back to 1 before each confirmation so that each one prompts.
        settings.edit().putInt("COUNT_SHOW_POPUP", 1).commit();
        screen = confirm();
        answer(screen, "like", R.id.but_confirm_alert);
        // "Maybe later" starts nothing and keeps the flag set.
        answer(screen, "rate", R.id.but_neutral_alert);
        assertTrue(settings.getBoolean("STILL_SHOW_POPUP", false));
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    private PostOrderActivity confirm() throws Exception {
        return Robolectric.buildActivity(PostOrderActivity.class, confirmation(session, "9001", "20001")).setup().get();
    }

    /**
     * The confirmation as CheckoutGuestActivity opens it after pedido_atomico placed the order
     * (the reply wraps the order, with the city's support agent, in hacer_pedido).
     */
    static Intent confirmation(GuestSession session, String orderId, String orderNumber) throws Exception {
        // The support agent comes from the city configuration in the settings. Without it,
        // getJSONObject throws before any screen is built.
        JSONObject placed = new JSONObject().put("pedido_id", orderId).put("numero_orden", orderNumber)
                .put("soporte", new JSONObject(session.settings.getString("JSON_INIT_CONFIG_CITY", "")).getJSONObject("soporte"));
        // The order is nested under hacer_pedido as the placing reply has it, with the amount,
        // ids, category, address and payment extras the confirmation reads.
        return new Intent(RuntimeEnvironment.getApplication(), PostOrderActivity.class)
                .putExtra("ORDER", new JSONObject().put("hacer_pedido", placed).toString())
                .putExtra("from_guest", true).putExtra("money_spent", "21000.0").putExtra("pedido_id", orderId)
                .putExtra("numero_orden", orderNumber).putExtra("categorias", "Hamburguesas")
                .putExtra("address_user", "Calle 93 # 11-20").putExtra("infoUsuario", "{\"Recibe\":{\"forma_pago\":\"Efectivo\"}}")
                .putExtra("datosPedido", "{\"establecimiento\":{\"id\":\"11\",\"nombre\":\"Burger Norte\"}}");
    }

    /** Taps a button of the prompt shown under that tag. */
    private static void answer(PostOrderActivity screen, String tag, int button) {
        // The dialog is added by a pending fragment transaction, so the looper is idled before the
        // lookup, and again after the click so the next dialog or started activity is in place.
        shadowOf(Looper.getMainLooper()).idle();
        ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(tag)).getView().findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
