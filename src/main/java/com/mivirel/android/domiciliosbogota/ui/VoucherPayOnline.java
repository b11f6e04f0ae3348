/*
 * Shows a payment voucher in a WebView as one of the checkout screens. onCreate picks one of two
 * loaders by the useUuid flag: one builds a server URL from a uuid extra and a domain in the
 * cached city config, the other renders receipt HTML passed in the intent. Both inflate the same
 * layout, show the inherited progressDialog and keep the WebView hidden until a chrome client sees
 * progress reach 100. The pageLoaded flag is shared between each loader, which resets it, and that
 * callback, which sets it once.
 */
package com.mivirel.android.domiciliosbogota.ui;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.mivirel.android.domiciliosbogota.screen.ScreenName;
import com.mivirel.android.domiciliosbogota.util.Logger;
import com.mivirel.android.peru.R;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;

public class VoucherPayOnline extends CheckoutBaseActivity {

    /**
     * Built by loadByUuid; if the config JSON fails to parse it keeps its previous value, which is
     * what then gets loaded.
     */
    public String url = "";
    private WebView webView;
    /**
     * Reset to false by each loader before loading and set true by the progress callback, so later
     * 100% reports are ignored.
     */
    private boolean pageLoaded = false;

    // When true the voucher is loaded from the server by uuid, otherwise the receipt HTML is shown directly
    private boolean useUuid = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if(useUuid) {
            this.loadByUuid();
        }
        else {
            this.loadByReceipt();
        }
    }

    @Override
    protected ScreenName getScreenName() {
        return ScreenName.voucher_pay_online;
    }

    private void loadByUuid() {
        setContentView(R.layout.activity_test);
        setTitle("");

        Bundle extras = getIntent().getExtras();

        String uuid = extras.getString("uuid");

        // Any exception while setting up or showing the dialog is swallowed, so the page still
        // loads without it.
        try {
            progressDialog.setMessage(getString(R.string.msg_loading));
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }

        } catch (Exception e) {
        }

        // Cleared before the client is installed, so this load's first completion reveals the
        // view.
        pageLoaded = false;

        webView = findViewById(R.id.web_view_voucher);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Kept hidden so a half-rendered page is never visible; only the progress callback makes
        // it visible again.
        webView.setVisibility(View.GONE);

        List<NameValuePair> queryParams = new ArrayList<>();
        queryParams.add(new BasicNameValuePair("movil", "1"));

        // With the single pair above this yields the query string movil=1.
        String paramString = URLEncodedUtils.format(queryParams, "UTF-8");

        try {
            // Parses the stored city config through the New Relic JSON wrapper; the empty default
            // makes parsing throw, which is caught below, and a missing key gives an empty domain.
            String domain = JSONObjectInstrumentation.init(settingsPreferences.getString("JSON_INIT_CONFIG_CITY", "")).optString("domain");
            url = "https://" + domain + "/pagos/ver/" + uuid + "?" + paramString;

            Logger.debug("iarl", "pago pago " + url);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {

                super.onProgressChanged(view, newProgress);
                Logger.debug("LOG DELIVERY", "voucher activity newProgress " + newProgress);

                // Logged with a timestamp so that, with the load-complete log below, the load time
                // can be measured.
                if (newProgress == 0) {
                    Logger.debug("LOG DELIVERY", "voucher activity page 0!!! " + System.currentTimeMillis());
                }

                // Show the page and hide the dialog only once, the first time loading completes
                if (newProgress == 100 && !pageLoaded) {

                    Logger.debug("LOG DELIVERY", "voucher activity page loaded!!! " + System.currentTimeMillis());
                    Logger.debug("LOG DELIVERY", "voucher activity finish");

                    pageLoaded = true;

                    // If the dialog is null the view stays hidden even though loading finished.
                    if (progressDialog != null) {
                        webView.setVisibility(View.VISIBLE);
                        progressDialog.dismiss();
                    }

                }
            }

        });

        // The chrome client is installed before this call so progress of this load is reported to
        // it.
        webView.loadUrl(url);
    }

    private void loadByReceipt() {
        setContentView(R.layout.activity_test);
        setTitle("");

        Bundle extras = getIntent().getExtras();

        // Holds the receipt as an HTML string, rendered below without any network request.
        String receiptContent = extras.getString("comprobante_pago");

        try {
            progressDialog.setMessage(getString(R.string.msg_loading));
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }

        } catch (Exception e) {
        }

        // Same reset as in loadByUuid, so this load's first completion reveals the view.
        pageLoaded = false;

        webView = findViewById(R.id.web_view_voucher);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setVisibility(View.GONE);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {

                super.onProgressChanged(view, newProgress);
                Logger.debug("LOG DELIVERY", "voucher activity newProgress " + newProgress);

                if (newProgress == 0) {
                    Logger.debug("LOG DELIVERY", "voucher activity page 0!!! " + System.currentTimeMillis());
                }

                // Show the page and hide the dialog only once, the first time loading completes
                if (newProgress == 100 && !pageLoaded) {

                    Logger.debug("LOG DELIVERY", "voucher activity page loaded!!! " + System.currentTimeMillis());
                    Logger.debug("LOG DELIVERY", "voucher activity finish");

                    pageLoaded = true;

                    // As in loadByUuid, a null dialog leaves the receipt hidden.
                    if (progressDialog != null) {
                        webView.setVisibility(View.VISIBLE);
                        progressDialog.dismiss();
                    }

                }
            }

        });

        // loadDataWithBaseURL takes the HTML as it is, so a '#' or '%' in the receipt is shown and
        // not read as URL syntax.
        webView.loadDataWithBaseURL(null, receiptContent, "text/html", "UTF-8", null);
    }
}
