/*
 * Tests DeliveryUtils money formatting, both directly and through DiscountManager's message. It
 * also tests collecting a form's values and filling address templates, building the order JSON,
 * and comparing versions. Each form field is a view whose tag is a JSONObject giving its name and
 * type, made by field(). Activities are not needed; Robolectric's application is the context for
 * the views.
 */
package com.mivirel.android.domiciliosbogota.util;

import com.mivirel.android.domiciliosbogota.AppTest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.mivirel.android.domiciliosbogota.models.coupons.DiscountManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/**
 * The rules DeliveryUtils carries for the jobs: money format, the address form, the checkout JSON
 * and version comparison. Their callers are activities of the checkout and location screens; the
 * money rule is also checked through DiscountManager, which calls formatMoney.
 */
public class DeliveryUtilsTest extends AppTest {

    @Test
    public void moneyUsesTheCityCurrencyOrDefaults() throws Exception {
        // A currency with its own symbol, two decimals, a comma for thousands and a dot for
        // decimals.
        JSONObject soles = new JSONObject("{\"code\":\"PEN\",\"symbol\":\"S/ \",\"decimals\":2,"
                + "\"thousands_separator\":\",\",\"decimal_separator\":\".\"}");
        DiscountManager manager = new DiscountManager();
        String discount = "{\"id\":7,\"nombre\":\"Fijo\",\"valor_descuento\":12500,\"tipo_descuento\":\"valor\"}";
        manager.loadDiscounts(new JSONArray("[" + discount + "]"));
        // Campaign 3 holds the fixed 12500 discount, so getDiscountMessage(3, ...) formats 12500
        // with the currency passed.
        manager.loadCampaigns(new JSONArray("[{\"id\":3,\"campania\":[" + discount + "]}]"));

        // An empty currency object gives "$", a dot for thousands and no decimals.
        assertEquals("Hemos agregado un descuento de $12.500 a tu pedido",
                manager.getDiscountMessage(3, new JSONObject()));
        assertEquals("Hemos agregado un descuento de S/ 12,500.00 a tu pedido",
                manager.getDiscountMessage(3, soles));
        // With no decimals 1234.5 rounds to 1235 and prints as "$1.235".
        assertEquals("$1.235", DeliveryUtils.formatMoney(1234.5, new JSONObject()));
        // The minus sign goes before the symbol.
        assertEquals("-$300", DeliveryUtils.formatMoney(-300, new JSONObject()));
        // The string is parsed and padded to two decimals: "8.9" becomes "8.90".
        assertEquals("S/ 8.90", DeliveryUtils.formatMoneyFromString("8.9", soles));
    }

    @Test
    public void addressFormFillsTheGeolocationTemplate() throws Exception {
        LinearLayout form = new LinearLayout(RuntimeEnvironment.getApplication());
        LinearLayout row = new LinearLayout(RuntimeEnvironment.getApplication());
        form.addView(row);
        row.addView(field(editText("Av. Arequipa"), "{\"name\":\"calle\",\"type\":\"input\"}"));
        row.addView(field(editText("120"), "{\"name\":\"numero\",\"type\":\"input\"}"));
        View stale = field(editText("old"), "{\"name\":\"piso\",\"type\":\"input\"}");
        stale.setVisibility(View.GONE);
        // This field is GONE but has type input: it is collected when the flag is false and
        // dropped when it is true.
        row.addView(stale);
        View hidden = field(editText("Lima"), "{\"name\":\"ciudad\",\"type\":\"hidden\"}");
        hidden.setVisibility(View.GONE);
        // The hidden-type field is GONE too, yet "Lima" reaches the template below, so the hidden
        // type is still collected when the flag is true.
        row.addView(hidden);
        Spinner zone = new Spinner(RuntimeEnvironment.getApplication());
        zone.setAdapter(new ArrayAdapter<>(RuntimeEnvironment.getApplication(),
                android.R.layout.simple_spinner_item,
                Arrays.asList(new JSONObject("{\"id\":\"1\",\"nombre\":\"Miraflores\"}"))));
        form.addView(field(zone, "{\"name\":\"zona\",\"type\":\"select\"}"));
        CheckBox office = new CheckBox(RuntimeEnvironment.getApplication());
        office.setChecked(true);
        // A checked box is collected as the string "true".
        form.addView(field(office, "{\"name\":\"oficina\",\"type\":\"checkbox\"}"));

        JSONObject all = DeliveryUtils.collectFormValues(form, new JSONObject(), false);
        assertEquals("old", all.getString("piso"));
        assertEquals("Miraflores", all.getString("zona"));
        assertEquals("true", all.getString("oficina"));

        JSONObject search = DeliveryUtils.collectFormValues(form, new JSONObject(), true);
        assertFalse(search.has("piso"));
        // Each {name} placeholder is replaced by the value collected for that field name.
        JSONObject filled = DeliveryUtils.fillAddressTemplates(new JSONObject(
                "{\"address\":\"{calle} # {numero}, {zona}\",\"city\":\"{ciudad}\"}"), search);
        assertEquals("Av. Arequipa # 120, Miraflores", filled.getString("address"));
        assertEquals("Lima", filled.getString("city"));
    }

    @Test
    public void checkoutJsonHoldsWhatTheOrderScreensRead() throws Exception {
        LinearLayout extra = new LinearLayout(RuntimeEnvironment.getApplication());
        extra.addView(field(editText("987654321"), "{\"name\":\"celular\",\"type\":\"input\"}"));
        // The name and each field of the extra form go under "Recibe"; "forma_pago" is added by
        // hand below.
        JSONObject user = DeliveryUtils.buildOrderJson("Ana Diaz", extra, "token-1", "", "", null, false);
        user.getJSONObject("Recibe").put("forma_pago", "Efectivo");
        assertEquals("Ana Diaz", user.getJSONObject("Recibe").getString("nombre"));
        assertEquals("987654321", user.getJSONObject("Recibe").getString("celular"));

        JSONArray items = new JSONArray("[{\"id\":\"5\",\"name\":\"Pizza\",\"total\":30,\"category\":\"Pizzas\"}]");
        // buildItemJson carries the place id, name, fee 5.0 and items; the summary puts it under
        // "establecimiento" with total 35.0.
        JSONObject summary = DeliveryUtils.buildOrderSummaryJson(DeliveryUtils.buildItemJson("12",
                "La Esquina", 5.0, "$35", items, "sin cebolla", 30.0), 35.0, 30.0, 1, "0", "$35");
        assertEquals(35.0, summary.optDouble("total"), 0);
        assertEquals("12", summary.getJSONObject("establecimiento").getString("id"));
        assertEquals("La Esquina", summary.getJSONObject("establecimiento").getString("nombre"));
        assertEquals(5.0, summary.getJSONObject("establecimiento").getDouble("domicilio"), 0);
        assertEquals("Pizza", summary.getJSONObject("establecimiento").getJSONArray("items")
                .getJSONObject(0).getString("name"));

        JSONObject delivery = DeliveryUtils.buildUserInfoJson(user, summary, null,
                RuntimeEnvironment.getApplication());
        // The summary object itself, not a copy, ends up under "info_pedido".
        assertSame(summary, delivery.getJSONObject("info_pedido"));
    }

    @Test
    public void versionsCompareNumericallyPartByPart() {
        // Parts compare as numbers, so 9 < 10 even though "1.9" sorts after "1.10" as text.
        assertTrue(DeliveryUtils.compareVersions("1.9", "1.10") < 0);
        assertTrue(DeliveryUtils.compareVersions("2.1.3", "2.1") > 0);
        // A missing part counts as zero, so "2" equals "2.0".
        assertEquals(0, DeliveryUtils.compareVersions("2.0", "2"));
        assertTrue(DeliveryUtils.compareVersions("3.4", "") > 0);
    }

    private static EditText editText(String text) {
        EditText edit = new EditText(RuntimeEnvironment.getApplication());
        edit.setText(text);
        return edit;
    }

    private static View field(View view, String json) throws Exception {
        // Every form method here reads a field's name and type from this JSON tag.
        view.setTag(new JSONObject(json));
        return view;
    }
}
