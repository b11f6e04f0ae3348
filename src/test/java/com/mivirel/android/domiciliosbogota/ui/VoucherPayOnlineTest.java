/*
 * Builds an order detail for an order paid online, with its receipt HTML under comprobante_pago,
 * then clicks the voucher card and follows the started intent into VoucherPayOnline. That screen
 * puts the receipt into a WebView through loadDataWithBaseURL. A ProgressDialog shows and the
 * WebView stays hidden until the chrome client reports progress 100, when the two swap.
 */
package com.mivirel.android.domiciliosbogota.ui;

import com.mivirel.android.domiciliosbogota.AppTest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.mivirel.android.peru.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/** J31: the voucher card of an order paid online opens its receipt. */
public class VoucherPayOnlineTest extends AppTest {

    @Test
    public void orderVoucherCardShowsTheReceiptOnceLoaded() throws Exception {
        String receipt = "<html><body><h3 style=\"color:#2e7d32\">Pago aprobado</h3><p>Pedido 3001</p>"
                + "<p>VISA ************1111</p><p style=\"width:100%\">Descuento 10%</p></body></html>";
        // The order carries the receipt under comprobante_pago, together with the card's brand and
        // masked alias.
        JSONObject order = new JSONObject().put("estado", "RECIBIDO").put("estado_id", "1").put("numero_orden", "3001")
                .put("establecimiento_nombre", "Burger Norte").put("comprobante_pago", receipt)
                .put("uuid", "5b0c7c1e").put("marca", "VISA").put("alias", "************1111");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrderDetailActivity.class).putExtra("order", order.toString());
        OrderDetailActivity detail = Robolectric.buildActivity(OrderDetailActivity.class, intent).setup().get();
        detail.findViewById(R.id.layout_pay_online_voucher).performClick();
        Intent opened = shadowOf(detail).getNextStartedActivity();
        assertEquals(VoucherPayOnline.class.getName(), opened.getComponent().getClassName());

        // The intent started by the card is the one VoucherPayOnline is built with, so the receipt
        // reaches it through the detail screen.
        VoucherPayOnline voucher = Robolectric.buildActivity(VoucherPayOnline.class, opened).setup().get();
        WebView web = voucher.findViewById(R.id.web_view_voucher);
        ShadowWebView shadow = shadowOf(web);
        // the HTML is loaded as it is, so its '#' and '%' are not read as URL syntax
        assertEquals(receipt, shadow.getLastLoadDataWithBaseURL().data);
        // The loading dialog is the latest dialog shown, opened during the voucher screen's setup.
        ProgressDialog loading = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        assertEquals(View.GONE, web.getVisibility());
        // No page really loads under Robolectric, so the test calls the chrome client with 100
        // itself. At 100 the screen shows the WebView and dismisses the dialog.
        shadow.getWebChromeClient().onProgressChanged(web, 100);
        assertEquals(View.VISIBLE, web.getVisibility());
        assertFalse(loading.isShowing());
    }
}
