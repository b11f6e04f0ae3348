/*
 * Shows a web page whose address comes from the launching intent's "URL" extra. It turns on
 * JavaScript and built-in zoom, then hides the progress container each time a page finishes
 * loading.
 */
package com.mivirel.android.domiciliosbogota.ui.WebView;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mivirel.android.domiciliosbogota.screen.ScreenName;
import com.mivirel.android.domiciliosbogota.ui.CheckoutBaseActivity;
import com.mivirel.android.peru.R;

public class WebViewActivity extends CheckoutBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_web_view);
        
        // The launching intent must carry extras that include the "URL" string.
        String url = getIntent().getExtras().getString("URL");

        WebView webView = (WebView) findViewById(R.id.webView);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);

        webView.loadUrl(url);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading (WebView view, String url) {
                // Returning false lets this WebView load followed links itself rather than handing
                // them to another app.
                return false;
            }

            @Override
            public void onPageFinished(WebView v, String url) {
                super.onPageFinished(v, url);
                // This runs on every finished page, including later navigations; once hidden, the
                // container is never shown again here.
                findViewById(R.id.progressBar_container).setVisibility(View.GONE);
            }
        });
    }

    @Override
    protected ScreenName getScreenName() {
        return null;
    }
}
