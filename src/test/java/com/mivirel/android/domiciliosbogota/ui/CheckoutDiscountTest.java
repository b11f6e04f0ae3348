/*
 * Drives CheckoutGuestActivity's discount arithmetic directly. The activity is only created, and
 * the server's answers are fed to onDataChanged under their request names. With a total of 30000,
 * the coupon takes 2000 and leaves 28000. The bank campaign's 10% is taken from 30000, not from
 * 28000, which gives 3000, so the discount shown is 2000 + 3000 = 5000 and the total is 25000.
 * Amounts print with the Currency symbol from the city config and a dot between thousands.
 */
package com.mivirel.android.domiciliosbogota.ui;

import com.mivirel.android.domiciliosbogota.AppTest;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.mivirel.android.domiciliosbogota.model.CartStore;
import com.mivirel.android.domiciliosbogota.models.coupons.DiscountManager;
import com.mivirel.android.peru.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * J17 and J18: an accepted coupon and then a bank-card campaign lower the guest checkout's total;
 * the campaign's percent applies to the whole total and adds to the coupon's amount.
 */
public class CheckoutDiscountTest extends AppTest {

    @Test
    public void couponThenBankCampaignLowerTheTotal() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putString("JSON_INIT_CONFIG_CITY", "{\"Currency\":{\"code\":\"COP\",\"symbol\":\"$\"}}").commit();
        CartStore.reset();
        Intent intent = new Intent(context, CheckoutGuestActivity.class)
                .putExtra("metodos_de_pago", "Efectivo").putExtra("total", 30000.0)
                .putExtra("establecimiento_id", "12").putExtra("DiscountManager", new DiscountManager());
        // Only create() runs, so the screen sends no request of its own, and the JSON handed to
        // onDataChanged below is all it learns.
        CheckoutGuestActivity activity = Robolectric.buildActivity(CheckoutGuestActivity.class, intent).create().get();

        activity.onDataChanged(new JSONObject("{\"data\":{\"cod_cupon\":\"BIENVENIDO\",\"discount\":\"2000\"}}"),
                "aplicar_cupon", 1);
        assertEquals("$28.000", text(activity, R.id.total));
        assertEquals("$2.000", text(activity, R.id.discount));

        // The campaign arrives as a list; valor_descuento 10 with tipo_descuento porcentaje is the
        // 10% named in the subtitle.
        activity.onDataChanged(new JSONObject("{\"response\":true,\"data\":[{\"id\":5,\"nombre\":\"Banco Amigo\","
                + "\"valor_descuento\":10,\"tipo_descuento\":\"porcentaje\"}]}"), "validar_campania_banco", 1);
        assertEquals("$25.000", text(activity, R.id.total));
        assertEquals("$5.000", text(activity, R.id.discount));
        assertEquals("Hemos agregado un descuento del 10% a tu pedido", text(activity, R.id.subtitle_bank_discount));
    }

    private static String text(CheckoutGuestActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
