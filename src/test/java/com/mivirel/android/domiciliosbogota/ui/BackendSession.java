package com.mivirel.android.domiciliosbogota.ui;

import android.content.Context;
import android.content.SharedPreferences;

import com.mivirel.android.domiciliosbogota.model.AppConfig;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import standin.BackendStandIn;

/**
 * A rule for the screens' tests: the backend stand-in (and its geocoder) on 127.0.0.1 with the app
 * pointed at it, and the app's settings, for one test; the stand-in stops after it.
 */
public class BackendSession extends ExternalResource {
    final BackendStandIn backend = new BackendStandIn();
    SharedPreferences settings;

    @Override
    protected void before() throws Exception {
        AppConfig.apiUrl = backend.start();
        AppConfig.geocoderUrl = backend.geocoderUrl();
        settings = RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    @Override
    protected void after() {
        backend.stop();
    }
}
