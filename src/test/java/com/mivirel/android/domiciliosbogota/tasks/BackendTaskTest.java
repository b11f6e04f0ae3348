package com.mivirel.android.domiciliosbogota.tasks;

import com.mivirel.android.domiciliosbogota.AppTest;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.mivirel.android.domiciliosbogota.model.AppConfig;
import com.mivirel.android.domiciliosbogota.network.HttpApiClient;
import com.mivirel.android.domiciliosbogota.screen.ScreenName;
import com.mivirel.android.domiciliosbogota.ui.AbstractLoginActivity;
import com.mivirel.android.domiciliosbogota.util.DeliveryUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.BackendStandIn;

/**
 * Runs the app's real tasks against the backend stand-in on 127.0.0.1: the app is pointed at it
 * and gets its OAuth access token first, as at start-up; run() executes a task and waits for what
 * it hands the screen through onDataChanged.
 */
public abstract class BackendTaskTest extends AppTest {

    protected BackendStandIn backend;
    protected SharedPreferences settings;
    protected Screen screen;

    /** A screen that keeps what the last task handed it. */
    public static class Screen extends AbstractLoginActivity {
        public Object result;
        public String tag;
        public int status;

        @Override
        public void onDataChanged(Object result, String tag, int status) {
            this.result = result;
            this.tag = tag;
            this.status = status;
        }

        @Override
        protected ScreenName getScreenName() {
            return ScreenName.home;
        }
    }

    @Before
    public void startBackend() throws Exception {
        backend = new BackendStandIn();
        AppConfig.apiUrl = backend.start();
        AppConfig.geocoderUrl = backend.geocoderUrl();
        settings = RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE);
        HttpApiClient.setContext(RuntimeEnvironment.getApplication());
        DeliveryUtils.refreshOAuthToken(settings);
        screen = Robolectric.buildActivity(Screen.class).get();
        screen.settingsPreferences = settings;
    }

    @After
    public void stopBackend() throws InterruptedException {
        finishBackgroundWork();
        backend.stop();
    }

    /** Executes the task and returns the screen once the task has reported (10 s at most). */
    protected Screen run(AsyncTask<String, Void, Integer> task, String... params) throws Exception {
        screen.tag = null;
        task.execute(params);
        waitFor(() -> screen.tag != null);
        return screen;
    }

    protected JSONObject json() {
        return (JSONObject) screen.result;
    }

    protected String encrypted(String password) throws Exception {
        return DeliveryUtils.encryptWithPemKey(password, RuntimeEnvironment.getApplication().getAssets().open("api4.pem"));
    }
}
