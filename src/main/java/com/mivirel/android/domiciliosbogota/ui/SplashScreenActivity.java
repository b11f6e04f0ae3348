package com.mivirel.android.domiciliosbogota.ui;

import android.content.Intent;
import android.os.Bundle;

import com.mivirel.android.domiciliosbogota.network.HttpApiClient;
import com.mivirel.android.domiciliosbogota.screen.ScreenName;
import com.mivirel.android.domiciliosbogota.task.AddressLookupTask;
import com.mivirel.android.domiciliosbogota.tasks.SessionStartTask;
import com.mivirel.android.peru.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher. It starts the signed API session, loads the start-up data (cargar_app: the
 * default city, the cities and the countries) and stores it, then opens the first screen: a
 * registered user goes to HomeActivity, anyone else picks country and city in
 * ChangeLocationActivity (CALL_FROM_ACTIVITY 9). A push's extras go along to that screen, a deep
 * link (the intent data) as DEEP_LINK_URL, and a chat push opens the order's chat on top of it.
 * When the session or the data cannot be loaded, RetryActivity offers to start again.
 */
public class SplashScreenActivity extends CheckoutBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);

		// HttpApiClient restarts the app from here with this context on a repeated 401.
		HttpApiClient.setContext(getApplicationContext());
		new SessionStartTask(this, settingsPreferences).execute();
	}

	@Override
	protected ScreenName getScreenName() {
		return ScreenName.splash;
	}

	@Override
	public void onDataChanged(Object result, String method, int status) {
		if (method.equalsIgnoreCase("iniciar_sesion")) {
			if (status == 1) {
				// The last point a registered user ordered to picks the default city; empty for
				// a new user.
				new AddressLookupTask(this).execute(settingsPreferences.getString("LATEST_GPS_USED", ""));
			} else {
				openRetry();
			}
		} else if (method.equalsIgnoreCase("cargar_app")) {
			try {
				JSONObject data = ((JSONObject) result).getJSONObject("data");
				// ClickDeliveryApplication rebuilds the countries and cities from these when the
				// process starts again past this screen.
				settingsPreferences.edit()
						.putString("cities", data.getJSONObject("ciudades").toString())
						.putString("countries", data.getJSONObject("paises").toString())
						.commit();
				loadInitialConfig((JSONObject) result);
				openFirstScreen();
			} catch (JSONException e) {
				e.printStackTrace();
				openRetry();
			}
		}
	}

	private void openFirstScreen() {
		Intent next;
		if (settingsPreferences.getBoolean("IS_GUEST", true)) {
			next = new Intent(this, ChangeLocationActivity.class);
			next.putExtra("CALL_FROM_ACTIVITY", 9);
		} else {
			next = new Intent(this, HomeActivity.class);
		}
		// A push's extras (message, isPush, isfeedback, isChat, numero_orden) go along as they came.
		next.putExtras(getIntent());
		if (getIntent().getData() != null) {
			next.putExtra("DEEP_LINK_URL", getIntent().getData().toString());
		}
		if (getIntent().getBooleanExtra("isChat", false)) {
			Intent chat = new Intent(this, ChatActivity.class);
			chat.putExtra("numero_orden", getIntent().getStringExtra("numero_orden"));
			startActivities(new Intent[] { next, chat });
		} else {
			startActivity(next);
		}
		finish();
	}

	private void openRetry() {
		startActivity(new Intent(this, RetryActivity.class));
		finish();
	}
}
