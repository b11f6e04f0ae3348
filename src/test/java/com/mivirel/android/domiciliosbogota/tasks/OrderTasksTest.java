package com.mivirel.android.domiciliosbogota.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.mivirel.android.domiciliosbogota.task.LocationTask;
import com.mivirel.android.domiciliosbogota.task.PaymentHistoryTask;
import com.mivirel.android.domiciliosbogota.util.DeliveryUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Coverage, promotions, restaurant, coupons, bank campaigns, the guest order and after it (J5, J15, J19-J20, J24, J27, J30). */
public class OrderTasksTest extends BackendTaskTest {

    /**
     * Order summary shared by the coupon checks: total 33000, subtotal 30000.
     */
    private static final String SUMMARY = "{\"total\":33000,\"subtotal\":30000}";

    @Test
    public void coverageForTwoPointsAndAnotherBranch() throws Exception {
        // Parameters are establishment 11, city 1 and the point; a covered point gives status 1
        // and response OK.
        assertEquals(1, run(new CoverageCheckTask(screen), "11", "1", "4.6765,-74.0482").status);
        assertEquals("OK", json().getString("response"));
        // A point outside coverage gives status 4.
        assertEquals(4, run(new CoverageCheckTask(screen), "11", "1", "4.7100,-74.1500").status);
        run(new CoverageCheckTask(screen), "11", "1", "4.6100,-74.0800");
        // This point belongs to another branch, whose establishment id 12 comes back.
        assertEquals("CAMBIA_ID_ESTABLECIMIENTO", json().getString("response"));
        assertEquals("12", json().getJSONObject("data").getJSONObject("Cobertura").getString("establecimiento_id"));
    }

    @Test
    public void couponAcceptedAndCouponRefused() throws Exception {
        run(new CouponValidateTask(screen, null), "BIENVENIDO10", "0", "11", "1", "4.6765,-74.0482", SUMMARY, "");
        assertEquals(1, screen.status);
        // BIENVENIDO10 takes 3000 off the 33000 total, leaving 30000.
        assertEquals(3000, json().getJSONObject("data").getInt("discount"));
        assertEquals(30000, json().getJSONObject("data").getInt("new_value"));
        run(new CouponValidateTask(screen, null), "VERANO2020", "0", "11", "1", "4.6765,-74.0482", SUMMARY, "");
        // An expired coupon gives status 2 with its message.
        assertEquals(2, screen.status);
        assertEquals("El cupón ya venció", json().getString("message"));
    }

    @Test
    public void bankCampaignFollowsTheCardPrefixAndCity() throws Exception {
        // The card number keeps its spaces; the 4111 card gets a 15 discount in city 1.
        run(new CardValidationTask(screen, settings), "1", "4111 1111 1111 1111");
        assertEquals(15, json().getJSONArray("data").getJSONObject(0).getInt("valor_descuento"));
        run(new CardValidationTask(screen, settings), "1", "5500 0000 0000 0004");
        // The 5500 card has no campaign, so response is false.
        assertFalse(json().getBoolean("response"));
    }

    @Test
    public void restaurantInfoAndPromotionsOfThePoint() throws Exception {
        run(new RestaurantInfoTask(screen), "14", "0", "4.6486,-74.0628", "0", "");
        assertEquals("Pizza Chapinero", json().getJSONObject("Establecimiento").getString("nombre"));
        assertEquals("Pizzas", json().getJSONArray("Menu").getJSONObject(0).getString("nombre"));
        // Promotions come back as a JSONArray, so screen.result is cast directly instead of using
        // json().
        run(new GetPromosTask(screen, settings), "0", "4.6486,-74.0628", "1");
        JSONArray promos = (JSONArray) screen.result;
        assertEquals(1, promos.length());
        assertEquals("14", promos.getJSONObject(0).getString("establecimiento_id"));
    }

    @Test
    public void guestOrderPaidOnlineShowsInLastOrdersAndPayments() throws Exception {
        JSONObject address = new JSONObject().put("gps", "4.6765,-74.0482").put("nombre", "Casa").put("direccion", "Calle 93 # 11-20");
        // The guest's password is encrypted with the app's key, as in a real sign-up.
        JSONObject user = DeliveryUtils.buildUserJson("Marta Ruiz", "marta@example.com", encrypted("clave789"), "1");
        JSONObject orderInfo = DeliveryUtils.buildOrderJson("Marta Ruiz", null, "", "", "", null, false);
        JSONObject summary = DeliveryUtils.buildOrderSummaryJson(DeliveryUtils.buildItemJson("11", "Burger Norte", 3000,
                "$45.000", new JSONArray(), "", 42000), 45000, 42000, 2, "0", "$45.000");
        // Adds the online payment card to the delivery details that the order sends.
        JSONObject delivery = DeliveryUtils.buildUserInfoJson(orderInfo, summary, null, RuntimeEnvironment.getApplication())
                .put("info_pago", new JSONObject().put("pago_online", new JSONObject().put("numero_tarjeta", "4111111111111111")));
        // One call creates the user and places the order; the reply holds both under crear_usuario
        // and hacer_pedido.
        run(new OrderSubmitTask(screen, false), address.toString(), user.toString(), delivery.toString(), "1");
        assertEquals(1, screen.status);
        String userId = json().getJSONObject("crear_usuario").getJSONObject("User").getString("id");
        String number = json().getJSONObject("hacer_pedido").getString("numero_orden");
        // The 4111 card is reported with brand VISA.
        assertEquals("VISA", json().getJSONObject("hacer_pedido").getJSONObject("info_pago_online").getString("marca"));

        // The last-orders and payments tasks read the user and city from settings, so the new ones
        // are stored first.
        settings.edit().putString("User", userId).putString("CITY_ID", "1").commit();
        run(new LocationTask(settings, screen));
        // The new order is first in the last-orders list.
        assertEquals(number, ((JSONArray) screen.result).getJSONObject(0).getString("numero_orden"));
        assertEquals(1, run(new PaymentHistoryTask(settings, screen), userId, "1").status);
        // The online payment appears with estado PAGADA.
        assertEquals("PAGADA", ((JSONArray) screen.result).getJSONObject(0).getString("estado"));
    }

    @Test
    public void surveyAndItsAnswer() throws Exception {
        run(new SurveyFetchTask(screen));
        assertEquals("get_encuesta", screen.tag);
        // The survey has 4 questions or options in its data.
        assertEquals(4, json().getJSONArray("data").length());
        assertEquals(1, run(new OrderRequestTask(screen), "101", "2", "9000").status);
        assertEquals("2", backend.state().surveyAnswers().get(0).getString("opcion_id"));
    }
}
