/*
 * Opens the post-order confirmation with a prepared cart and checks the Adjust events it sends. A
 * Robolectric shadow of AdjustEvent records each event's token and its callback and partner
 * parameters into a static list, which is cleared before the screen is created. The test reads the
 * three order events back by token and checks the order number under numero_orden and the coupon
 * as a voucher JSON string. A second test checks that an order without a store or without items
 * yields no products and an empty item payload.
 */
package com.mivirel.android.domiciliosbogota.ui;

import com.mivirel.android.domiciliosbogota.AppTest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.Intent;

import com.adjust.sdk.AdjustEvent;
import com.mivirel.android.domiciliosbogota.model.AppConfig;
import com.mivirel.android.domiciliosbogota.model.CartStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * J23: the order confirmation sends the Adjust order, voucher and acquisition events with the
 * order number under its wire name numero_orden and the applied coupon as the voucher.
 */
@Config(instrumentedPackages = "com.adjust.sdk", shadows = PostOrderAnalyticsTest.SentEvent.class)
public class PostOrderAnalyticsTest extends AppTest {

    /** Keeps what the app puts into each Adjust event. */
    @Implements(AdjustEvent.class)
    public static class SentEvent {
        /**
         * Shared by every event built in the JVM, in construction order. Tests must clear it
         * before creating the screen.
         */
        static final List<SentEvent> sent = new ArrayList<>();
        String token;
        final Map<String, String> callback = new HashMap<>();
        final Map<String, String> partner = new HashMap<>();

        /**
         * Runs in place of the real constructor, so every AdjustEvent the app creates is recorded
         * as soon as it exists.
         */
        @Implementation
        protected void __constructor__(String eventToken) {
            token = eventToken;
            sent.add(this);
        }

        @Implementation
        protected void addCallbackParameter(String key, String value) {
            callback.put(key, value);
        }

        @Implementation
        protected void addPartnerParameter(String key, String value) {
            partner.put(key, value);
        }
    }

    @Test
    public void orderEventsCarryTheOrderNumberAndVoucher() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Country, city and currency settings the screen reads when it builds the events. The
        // popup flag is set to false.
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putString("countries", "{\"1\":\"Colombia\"}").putString("cities", "{\"1\":{\"5\":\"Bogota\"}}")
                .putString("COUNTRY_ID", "1").putString("CITY_ID", "5").putBoolean("STILL_SHOW_POPUP", false)
                .putString("JSON_INIT_CONFIG_CITY", "{\"Currency\":{\"code\":\"COP\"}}").commit();
        AppConfig.setUserId("7");
        AppConfig.setOrderCount(0);
        AppConfig.setRestaurant(new JSONObject("{\"categorias_list\":[\"Sopas\"],\"rating\":\"4.5\"}"));
        CartStore.reset();
        CartStore.setLoading(false);
        CartStore.setAddress(new JSONObject("{\"gps\":\"4.6,-74.08\"}"));
        CartStore.setOrder(new JSONObject("{\"total\":\"28000\",\"establecimiento\":{\"id\":\"12\",\"nombre\":\"La Casa\","
                + "\"items\":[{\"id\":\"1\",\"name\":\"Sopa\",\"total\":30000,\"category\":\"Sopas\"}]}}"));
        // This coupon is the voucher expected below: cod_cupon becomes id, and discount becomes
        // value with type "discount".
        CartStore.setCoupon(new JSONObject("{\"cod_cupon\":\"BIENVENIDO\",\"discount\":\"2000\"}"));
        SentEvent.sent.clear();
        Intent intent = new Intent(context, PostOrderActivity.class)
                .putExtra("ORDER", "{\"pedido_id\":\"55\",\"numero_orden\":\"A-1001\",\"soporte\":{\"nombre\":\"Ana\","
                        + "\"imagen\":\"file:///android_asset/none.png\"}}")
                .putExtra("infoUsuario", "{\"Recibe\":{\"forma_pago\":\"Efectivo\"}}")
                .putExtra("datosPedido", "{\"establecimiento\":{\"id\":\"12\",\"nombre\":\"La Casa\"}}")
                .putExtra("from_guest", true).putExtra("money_spent", "28000")
                .putExtra("pedido_id", "55").putExtra("numero_orden", "A-1001");
        // Only create() runs, which is enough because the events are built in onCreate.
        Robolectric.buildActivity(PostOrderActivity.class, intent).create();

        String voucher = "{\"id\":\"BIENVENIDO\",\"type\":\"discount\",\"value\":\"2000\"}";
        for (String token : new String[] {"kdlomh", "7w0bxo", "lx7n19"}) {
            SentEvent event = withPartners(token);
            assertEquals(token, "A-1001", event.callback.get("numero_orden"));
            assertEquals(token, "A-1001", event.partner.get("numero_orden"));
            assertEquals(token, voucher, event.callback.get("voucher"));
            // The order number must appear only under numero_orden, never under ORDER_NUMBER.
            assertFalse(token, event.callback.containsKey("ORDER_NUMBER"));
        }
    }

    /** An order without its store or its items, as reset leaves it, has no products and no item payload. */
    @Test
    public void anOrderWithoutItemsHasNoProducts() throws Exception {
        CartStore.reset();
        assertEquals(0, CartStore.buildItemsPayload().length());
        CartStore.setOrder(new JSONObject("{\"total\":\"28000\",\"establecimiento\":{\"id\":\"12\",\"nombre\":\"La Casa\"}}"));
        assertEquals(0, CartStore.getProductList().size());
        // Having a store without an items array gives an empty product list and an empty payload,
        // the same as after reset().
        assertEquals(0, CartStore.buildItemsPayload().length());
    }

    /** The event of that token built from the screen's parameter maps (it has partner parameters). */
    private static SentEvent withPartners(String token) {
        for (SentEvent event : SentEvent.sent) {
            // A token can be built more than once. The event built from the screen's parameter
            // maps is the one with a transaction_id partner parameter.
            if (event.token.equals(token) && event.partner.containsKey("transaction_id")) return event;
        }
        // Fails the test when no event with that token and a transaction_id was recorded.
        throw new AssertionError("no " + token + " event");
    }
}
