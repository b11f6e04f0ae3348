/*
 * Lets the user set a delivery location, either from the device's GPS or network fix or by filling
 * in city-specific address fields, and then moves on to the restaurant list, a deep-link target or
 * a restaurant menu. The stored location string (getGpsLocation/saveGps) and the
 * preferences JSON_INIT_CONFIG_CITY, CITY_ID and COUNTRY_ID are the shared state. onCreate starts
 * location listening, and onResume's fade animation ends in loadSavedCountry, which builds the
 * address form. The pickers and the map return through onActivityResult. Server replies arrive in
 * onDataChanged and are routed by tag.
 */
package com.mivirel.android.domiciliosbogota.ui;

import android.Manifest;
import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mivirel.android.domiciliosbogota.ClickDeliveryApplication;
import com.mivirel.android.domiciliosbogota.screen.GtmTracker;
import com.mivirel.android.domiciliosbogota.screen.ScreenName;
import com.mivirel.android.domiciliosbogota.location.LocationTracker;
import com.mivirel.android.domiciliosbogota.model.AppConfig;
import com.mivirel.android.domiciliosbogota.tasks.CityInfoTask;
import com.mivirel.android.domiciliosbogota.ui.dialogs.AlertMessageDialog;
import com.mivirel.android.domiciliosbogota.ui.dialogs.LoginAccountDialog;
import com.mivirel.android.domiciliosbogota.util.Logger;
import com.mivirel.android.domiciliosbogota.util.DeliveryUtils;
import com.mivirel.android.peru.R;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click, animation, location and dialog listener, so every callback below reads
 * and changes this activity's fields.
 */
public class WhereAreYouActivity extends AbstractLoginActivity implements View.OnClickListener,
		Animation.AnimationListener, LocationTracker.LocationCallback, AlertMessageDialog.Listener {

	/**
	 * Created in onCreate; onLocationUpdated reads its GPS fix first and its network fix second.
	 */
	private LocationTracker locationHelper;

	/**
	 * Set by loadSavedCountry from the saved city's pais_id, and read by fillCityAddressFields to
	 * pick that country's city map. onCityInfoLoaded declares a local String of the same name, so
	 * it does not update this field.
	 */
	Integer idCountry = 0;

	Animation fadeAnimation;
	/**
	 * Stays true until loadSavedCountry succeeds, either at the end of the animation or after a
	 * picker result. While it is true, every onResume replays the fade.
	 */
	boolean firstLoad = true;

	/**
	 * Both are null until resolveDeepLink gets a result. The coverage and promo handlers
	 * dereference deepLinkIntent, so they rely on a deep link having been resolved first.
	 */
	Intent deepLinkIntent = null;
	AsyncTask<String, Void, Integer> deepLinkTask = null;

    /**
     * Set when the login icon is tapped; in this class it is only logged in onActivityResult.
     */
    private boolean useFacebook = false;
	/**
	 * Set by the current-location button so that onLocationUpdated retries requestCurrentLocation
	 * once, after listening has produced an update.
	 */
	private boolean locationRequested = false;
	boolean searchingAddress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_where_are_you);
		locationHelper = new LocationTracker(this);

		this.getCustomActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		this.getCustomActionBar().setCustomView(R.layout.title_action_bar_where_are_you);

		(findViewById(R.id.layout_country_select_button)).setOnClickListener(this);
		(findViewById(R.id.button_confirm_address)).setOnClickListener(this);

		fadeAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
		fadeAnimation.setAnimationListener(this);

		(findViewById(R.id.layout_city_select_button)).setOnClickListener(this);

		// A "gps" extra supplies a ready location, so listening starts only when the extra is
		// absent.
		if (getIntent().getExtras() != null && getIntent().getExtras().getString("gps") != null) {
			saveGps(getIntent().getExtras().getString("gps"));
		} else {
			Logger.debug("LOG DELIVERY", "no GPS, start listening again");
			startLocationListening();
		}

		progressDialog.setMessage(getString(R.string.msg_loading));

		(findViewById(R.id.layout_button_current_loc_where_are_you)).setOnClickListener(this);

		// A missing IS_GUEST key counts as guest. Guests get the login icon, plus the
		// current-location button when a "gps" string was saved before.
		if (settingsPreferences.getBoolean("IS_GUEST", true)) {
			getCustomActionBar().getCustomView().findViewById(R.id.image_login).setOnClickListener(this);
			getCustomActionBar().getCustomView().findViewById(R.id.image_login).setVisibility(View.VISIBLE);

			if (!settingsPreferences.getString("gps", "").isEmpty()) {
				(findViewById(R.id.layout_button_current_loc_where_are_you)).setVisibility(View.VISIBLE);
			}
		} else {
			getCustomActionBar().getCustomView().findViewById(R.id.image_login).setVisibility(View.GONE);
		}

		Tracker tracker = ((ClickDeliveryApplication) getApplication()).getTracker();
		tracker.setScreenName("WhereAreYouScreen");
		tracker.send(new HitBuilders.ScreenViewBuilder().build());

		Intent intent = getIntent();

		// Signed-in users opening a deep link see the can't-reach-location dialog once, skipped
		// when ALREADY_SHOWN_DIALOG_LOCATE_DEEPLINK is true. Everyone else fetches city info for
		// the saved CITY_ID, or for an empty id if none is saved.
		if (!settingsPreferences.getBoolean("IS_GUEST", true) || AppConfig.isLoggedIn()) {
			if (intent.hasExtra("DEEP_LINK_URL")) {
				boolean isShownDialog = intent.getBooleanExtra("ALREADY_SHOWN_DIALOG_LOCATE_DEEPLINK", false);
				if (!isShownDialog) {
					showDeepLinkDialog();
				}
			}
		} else {
			CityInfoTask asyncTask = new CityInfoTask(this);
			String[] params = new String[] { settingsPreferences.getString("CITY_ID", ""), DeliveryUtils.getApiClientId() };
			// Runs the task through AsyncTaskInstrumentation when it is an AsyncTask, and calls
			// execute directly otherwise; both get the same city id and client id parameters.
			if (!(asyncTask instanceof AsyncTask)) {
				asyncTask.execute(params);
			} else {
				AsyncTaskInstrumentation.execute(asyncTask, params);
			}
		}
	}

	/**
	 * Adds the dialog as a fragment tagged noLocDialog and commits it through commitFragmentSafely
	 * instead of a plain commit.
	 */
	private void showDeepLinkDialog() {
		AlertMessageDialog deepLinkDialog = new AlertMessageDialog();
		deepLinkDialog.setDeliveryActivity(this);
		deepLinkDialog.setMessageText(R.string.text_cant_reach_location);
		deepLinkDialog.setCancelText(R.string.text_continue);

		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.add(deepLinkDialog, "noLocDialog");
		DeliveryUtils.commitFragmentSafely(fm, ft);
	}

	/**
	 * Registers this activity for both GPS and network updates, so a fix from either provider
	 * reaches onLocationUpdated.
	 */
	private void startLocationListening() {
		locationHelper.setGpsCallback(this);
		locationHelper.setNetworkCallback(this);
		locationHelper.startListening();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			this.finish();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The fade on the progress view ends in onAnimationEnd, which loads the saved country. The
		// login icon is refreshed here as well, because guest status can change while the activity
		// is away.
		if (firstLoad) {
			(findViewById(R.id.progress_get_city_info)).startAnimation(fadeAnimation);
			if (settingsPreferences.getBoolean("IS_GUEST", true)) {
				getCustomActionBar().getCustomView().findViewById(R.id.image_login).setOnClickListener(this);
				getCustomActionBar().getCustomView().findViewById(R.id.image_login).setVisibility(View.VISIBLE);
			} else {
				getCustomActionBar().getCustomView().findViewById(R.id.image_login).setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected void onDestroy() {
		locationHelper.stopListening();
		super.onDestroy();
	}

	@Override
	protected ScreenName getScreenName() {
		return ScreenName.change_location;
	}

	/**
	 * Checks the "buscar" address fields and collects their values into JSON. It fills the saved
	 * city's estructura_geolocalizacion template with those values, saves the raw values with
	 * locationMethod "manual", and hands the filled template to requestGeolocation.
	 */
	private void searchTypedAddress() {
		Logger.debug("LOG DELIVERY", "search click!");
		LinearLayout layoutInputAddress = (LinearLayout) findViewById(R.id.layout_input_address);
		if (validateGroup(layoutInputAddress, "buscar")) {
			progressDialog.show();
			try {
				JSONObject userInput = new JSONObject();
				userInput = DeliveryUtils.collectFormValues(layoutInputAddress, userInput, true);
				// An empty saved config is not valid JSON, so this throws JSONException, which is
				// caught below like a missing template key.
				JSONObject addressTemplate = new JSONObject(settingsPreferences.getString("JSON_INIT_CONFIG_CITY", ""));
				addressTemplate = addressTemplate.getJSONObject("estructura_geolocalizacion");
				addressTemplate = DeliveryUtils.fillAddressTemplates(addressTemplate, userInput);
				settingsPreferences.edit().putString("VALUES_FROM_SEARCH", userInput.toString()).putString("locationMethod", "manual")
						.commit();
				searchingAddress = false;
				requestGeolocation(addressTemplate, true);
			} catch (JSONException e) {
				e.printStackTrace();
				progressDialog.dismiss();
				Toast.makeText(this, R.string.msg_error_loading_city, Toast.LENGTH_LONG).show();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Both pickers open ChangeLocationActivity with request code 6 and differ only in the
	 * CALL_FROM_ACTIVITY value. On RESULT_OK, onActivityResult reloads the saved country and
	 * rebuilds the form.
	 */
	private void showCityPicker() {
		if (progressDialog != null && !progressDialog.isShowing()) {
			progressDialog.show();
		}
		Intent intentChangeLoc = new Intent(this, ChangeLocationActivity.class);
		Bundle bundle = new Bundle();
		bundle.putInt("CALL_FROM_ACTIVITY", 12);
		intentChangeLoc.putExtras(bundle);
		startActivityForResult(intentChangeLoc, 6);
	}

	private void showCountryPicker() {
		Intent intentChangeLoc = new Intent(this, ChangeLocationActivity.class);
		Bundle bundle = new Bundle();
		bundle.putInt("CALL_FROM_ACTIVITY", 6);
		intentChangeLoc.putExtras(bundle);
		startActivityForResult(intentChangeLoc, 6);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.button_confirm_address:
			searchTypedAddress();
			break;
		case R.id.layout_button_current_loc_where_are_you:
			locationRequested = true;
			requestCurrentLocation();
			break;
		case R.id.layout_country_select_button:
			showCountryPicker();
			break;
		case R.id.layout_city_select_button:
			showCityPicker();
			break;
		// The flag is set after the dialog is shown; onActivityResult only logs it.
		case R.id.image_login:
			showLoginDialog();
			useFacebook = true;
			break;
		}
	}

	private void showLoginDialog() {
		loginDialog = new LoginAccountDialog();
		loginDialog.show(getSupportFragmentManager(), "login");
		GtmTracker.trackScreen(this, ScreenName.login);
	}

	/**
	 * Expects data.ciudad holding pais_id, id and estructura_direccion. The three preferences are
	 * committed before estructura_direccion is read, so a reply missing only that array keeps the
	 * new city saved but ends in the error toast. The fade starts only if the spinner is still
	 * visible, so its end handler runs at most once per load.
	 */
	private void onCityInfoLoaded(JSONObject response) {
		try {
			if ((findViewById(R.id.progress_get_city_info)).isShown()) {
				(findViewById(R.id.progress_get_city_info)).startAnimation(fadeAnimation);
			}
			JSONObject data = response.getJSONObject("data");
			JSONObject ciudadJson = data.getJSONObject("ciudad");
			String idCountry = ciudadJson.getString("pais_id");
			settingsPreferences.edit().putString("JSON_INIT_CONFIG_CITY", response.getJSONObject("data").getJSONObject("ciudad").toString())
					.putString("CITY_ID", response.getJSONObject("data").getJSONObject("ciudad").getString("id"))
					.putString("COUNTRY_ID", idCountry).commit();

			LinearLayout layoutAddressInputs = (LinearLayout) findViewById(R.id.layout_input_address);
			layoutAddressInputs.removeAllViews();
			buildInputFields(response.getJSONObject("data").getJSONObject("ciudad")
					.getJSONArray("estructura_direccion"),
					(LinearLayout) findViewById(R.id.layout_input_address), "buscar");

			(findViewById(R.id.layout_container_input_address)).setVisibility(View.VISIBLE);
		} catch (JSONException e) {
			e.printStackTrace();
			Toast.makeText(this, R.string.msg_error_loading_city, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Location counts as denied only when neither the fine nor the coarse permission is granted;
	 * either one is enough to continue.
	 */
	private void requestCurrentLocation() {
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
				&& ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			onPermissionDenied();
		} else {
			try {
				// Without a stored location, listening starts when a provider is enabled. A
				// pending locationRequested makes onLocationUpdated call back here after the next
				// update.
				if (getGpsLocation().isEmpty()) {
					if (isLocationEnabled()) {
						if (progressDialog != null && !progressDialog.isShowing()) {
							progressDialog.setMessage(getString(R.string.msg_loading));
							progressDialog.show();
						}
						startLocationListening();
					} else {
						Toast.makeText(WhereAreYouActivity.this, R.string.msg_cant_reach_location, Toast.LENGTH_LONG)
								.show();
					}
				} else {
					// With a stored location, a pending deep link is resolved and dispatched, and
					// its extra is removed so the link is not handled again. Without a deep link,
					// or when no intent is resolved, the restaurant list opens.
					Intent intent = getIntent();
					if (intent.hasExtra("DEEP_LINK_URL")) {
						progressDialog.setMessage(getString(R.string.msg_loading));
						if (!progressDialog.isShowing()) {
							progressDialog.show();
						}

						resolveDeepLink(Uri.parse(intent.getStringExtra("DEEP_LINK_URL")));
						if (deepLinkIntent != null) {
							DeliveryUtils.dispatchDeepLinkTask(deepLinkIntent, deepLinkTask, getGpsLocation(), this);
							intent.removeExtra("DEEP_LINK_URL");
						} else {
							this.openRestaurantsList();
						}
					} else {
						this.openRestaurantsList();
					}
				}
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.msg_error_initial_loading, Toast.LENGTH_LONG).show();
				finish();
			}
		}
	}

	/**
	 * Passes the saved "gps" preference and CAME_FROM_SPLASH to the list. It dismisses the
	 * progress dialog and then finishes, so this screen does not stay in the back stack.
	 */
	private void openRestaurantsList() {
		Intent intentRestaurantsList = new Intent(this, RestaurantsListActivity.class);
		intentRestaurantsList.putExtra("gps", settingsPreferences.getString("gps", ""));
		intentRestaurantsList.putExtra("CAME_FROM_SPLASH", true);
		startActivityForResult(intentRestaurantsList, 9);
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		finish();
		System.gc();
	}

	/**
	 * Example: a saved city with pais_id "3" sets idCountry to 3. The country name is looked up by
	 * the COUNTRY_ID preference; jsonCountry is only logged. When the country is missing, the miss
	 * is reported to Crashlytics with the whole country list, and the label is set to an empty
	 * name.
	 */
	private void loadSavedCountry() throws JSONException {
		JSONObject cityConfig = new JSONObject(settingsPreferences.getString("JSON_INIT_CONFIG_CITY", ""));
		
		idCountry = Integer.parseInt(cityConfig.getString("pais_id"));
		JSONObject jsonCountry = ((ClickDeliveryApplication) this.getApplicationContext()).getCountries().get(
				idCountry);
		
		Logger.debug("LOG DELIVERY", "idCountry: " + idCountry);
		Logger.debug("LOG DELIVERY", "object country: " + jsonCountry);
		Logger.debug("LOG DELIVERY", "object: " + cityConfig);
		
		String countryName = "";
		SparseArray<JSONObject> countries = ((ClickDeliveryApplication) getApplication()).getCountries();
		
		JSONObject json = countries.get(Integer.valueOf(settingsPreferences.getString("COUNTRY_ID", "")));
		
		if (json != null) {
			countryName = json.getString("nombre");
			fillCityAddressFields(cityConfig);
		} else {
			String message = "Countries not found: " + countries;
			Crashlytics.logException(new Exception(message));
		}
		TextView text_country_selected = ((TextView) findViewById(R.id.text_country_selected));
		text_country_selected.setText(countryName);
	}

	/**
	 * The city map is keyed by the country id as a string (3 becomes "3") and then by the integer
	 * city id. The lookups assume the saved city belongs to a known country. The old fields are
	 * removed before the new ones are built, so switching city never leaves extra inputs.
	 */
	private void fillCityAddressFields(JSONObject data) throws JSONException {
		int idCiudad = Integer.parseInt(data.getString("id"));
		SparseArray<JSONObject> citiesMap = ((ClickDeliveryApplication) this.getApplicationContext())
				.getCitiesByCountry().get(idCountry + "");
		JSONObject city = citiesMap.get(idCiudad);
		TextView text_city_selected = ((TextView) findViewById(R.id.text_city_selected));
		text_city_selected.setText(city.getString("nombre"));

		LinearLayout layoutAddressInputs = (LinearLayout) findViewById(R.id.layout_input_address);
		layoutAddressInputs.removeAllViews();

		buildInputFields(data.getJSONArray("estructura_direccion"),
				(LinearLayout) findViewById(R.id.layout_input_address), "buscar");
		(findViewById(R.id.layout_container_input_address)).setVisibility(View.VISIBLE);
	}

	/**
	 * handleDeepLink returns [Intent, AsyncTask] or null. On null, the fields keep whatever they
	 * already held.
	 */
	public void resolveDeepLink(Uri uri) {
		Object[] deepLinkResult = DeliveryUtils.handleDeepLink(getGpsLocation(), this, uri);
		if (deepLinkResult != null) {
			deepLinkIntent = (Intent) deepLinkResult[0];
			deepLinkTask = (AsyncTask<String, Void, Integer>) deepLinkResult[1];
		}
	}

	/**
	 * Joins the map result's lat and lng with a comma; lat "4.6" and lng "-74.08" are stored as
	 * "4.6,-74.08". A reply without geometry.location reopens the map.
	 */
	private void onGeocodeResult(JSONObject response) {
		try {
			JSONObject geometry = response.getJSONObject("geometry");
			JSONObject location = geometry.getJSONObject("location");

			saveGps(location.getString("lat") + "," + location.getString("lng"));
			Intent intent = getIntent();
			if (intent.hasExtra("DEEP_LINK_URL")) {
				resolveDeepLink(Uri.parse(intent.getStringExtra("DEEP_LINK_URL")));
				if (deepLinkIntent != null) {
					DeliveryUtils.dispatchDeepLinkTask(deepLinkIntent, deepLinkTask, getGpsLocation(), this);
					intent.removeExtra("DEEP_LINK_URL");
				} else {
					openRestaurantsListNoAddress();
				}
			} else {
				openRestaurantsListNoAddress();
			}

		} catch (JSONException e) {
			e.printStackTrace();
			openMapForLocation();
		}
	}

	/**
	 * Clears DELIVERY_ADDRESS and sets NEW_ADDRESS so the next screen treats this as a fresh
	 * location without a street address. The activity finishes right after starting the list.
	 */
	private void openRestaurantsListNoAddress() {
		Intent intent = new Intent(this, RestaurantsListActivity.class);
		intent.putExtra("address", "");
		settingsPreferences.edit().putString("DELIVERY_ADDRESS", "").putBoolean("NEW_ADDRESS", true).commit();
		intent.putExtra("gps", settingsPreferences.getString("gps", ""));
		startActivityForResult(intent, 11);
		finish();
	}

	/**
	 * Routes by tag, ignoring case, and casts data to the type each handler expects. Only
	 * get_ciudad hides the spinner here.
	 */
	@Override
	public void onDataChanged(Object data, String tag, int status) {
		if (tag.equalsIgnoreCase("get_ciudad")) {
			(findViewById(R.id.progress_get_city_info)).setVisibility(View.GONE);

			// statuses 0 and 2 mean the city request failed
			if (status == 2 || status == 0) {
				Toast.makeText(WhereAreYouActivity.this, R.string.msg_error_loading_city, Toast.LENGTH_LONG).show();
				(findViewById(R.id.layout_container_input_address)).setVisibility(View.GONE);
				return;
			}
			onCityInfoLoaded((JSONObject) data);
		} else if (tag.equalsIgnoreCase("validar_cobertura_deep_link")) {
			onCoverageDeepLinkResult((JSONObject) data, status);
		} else if (tag.equalsIgnoreCase("OPERATION_GET_PROMOS_BY_GPS")) {
			onPromosByGpsResult((JSONArray) data, status);

		} else if (tag.equalsIgnoreCase("validar_cobertura_app_factory")) {
			onCoverageAppFactoryResult((JSONObject) data, status);
		} else if (tag.equalsIgnoreCase("OPERATION_LOGIN_EMAIL")) {
            onLoginResponse((JSONObject) data, tag, status);
		} else if (tag.equalsIgnoreCase("OPERATION_LOGIN_FACEBOOK")) {
            onFacebookLoginResponse((JSONObject) data, tag, status);
        } else if (tag.equalsIgnoreCase("get_version")) {
            boolean onTakeAwayButton = true;
            handleVersionCheck((JSONObject) data, status, onTakeAwayButton);
        }
	}

	/**
	 * Opens the menu directly only when the deep link is marked direct, the reply is not
	 * SIN_COBERTURA and the establishment is open. Otherwise, or when a key is missing, the reply
	 * goes to the deep-link target. The activity finishes either way.
	 */
	private void onCoverageDeepLinkResult(JSONObject response, int status) {
		Logger.debug("LOG DELIVERY", "responseCoverage onResultCheckDeepLinkRestaurant: " + response.toString());

		try {
			if (deepLinkIntent.hasExtra("direct") && deepLinkIntent.getBooleanExtra("direct", false)
					&& !response.getString("response").equalsIgnoreCase("SIN_COBERTURA")
					&& response.getJSONObject("data").getJSONObject("Establecimiento").getBoolean("abierto")) {
				openMenuRestaurant(response);
			} else {
				startRestaurantWithCoverage(response);
			}
		} catch (JSONException e) {
			startRestaurantWithCoverage(response);
			e.printStackTrace();
		}
		finish();
	}

	private void startRestaurantWithCoverage(JSONObject response) {
		deepLinkIntent.putExtra("RESPONSE_COVERAGE", response.toString());
		deepLinkIntent.putExtra("GPS_LOCATION", getGpsLocation());
		startActivity(deepLinkIntent);
	}

	/**
	 * Replaces deepLinkIntent with a menu intent carrying the whole data object and the stored
	 * location.
	 */
	private void openMenuRestaurant(JSONObject response) throws JSONException {
		deepLinkIntent = new Intent(this, MenuRestaurantActivity.class);
		deepLinkIntent.putExtra("Establecimiento", response.getJSONObject("data").toString());
		deepLinkIntent.putExtra("gps", getGpsLocation());
		startActivity(deepLinkIntent);
	}

	private void onPromosByGpsResult(JSONArray response, int status) {
		Logger.debug("LOG DELIVERY", "responseCoverage onResultCheckDeepLinkPromo: " + response.toString());

		if (deepLinkIntent.hasExtra("direct") && deepLinkIntent.getBooleanExtra("direct", false)) {
			deepLinkIntent.putExtra("direct", deepLinkIntent.getBooleanExtra("direct", false));
		}

		// Forwards the promo array as RESPONSE_COVERAGE together with the stored location, then
		// closes this screen.
		startDeepLinkWithPromos(response);
		finish();
	}

	private void startDeepLinkWithPromos(JSONArray response) {
		deepLinkIntent.putExtra("RESPONSE_COVERAGE", response.toString());
		deepLinkIntent.putExtra("GPS_LOCATION", getGpsLocation());
		startActivity(deepLinkIntent);
	}

	/**
	 * Status 1 opens the menu for data.Cobertura.establecimiento_id with NEW_ADDRESS set and
	 * finishes. Status 4 shows the no-coverage message. Any other status shows the generic loading
	 * error and stays here.
	 */
	private void onCoverageAppFactoryResult(JSONObject response, int status) {
		if (status == 1) {
			Intent intent = new Intent(WhereAreYouActivity.this, MenuRestaurantActivity.class);
			try {
				editor.putBoolean("NEW_ADDRESS", true).commit();
				intent.putExtra("restaurant_id",
						response.getJSONObject("data").getJSONObject("Cobertura").getString("establecimiento_id"));
				intent.putExtra("gps", getGpsLocation());
				intent.putExtra("FROM_PROMO", false);
				startActivityForResult(intent, 13);
				finish();
			} catch (JSONException e) {
				Toast.makeText(WhereAreYouActivity.this, R.string.msg_error_initial_loading, Toast.LENGTH_LONG).show();
				e.printStackTrace();
			}
		} else if (status == 4) {
			Toast.makeText(WhereAreYouActivity.this, R.string.text_address_no_coverage, Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(WhereAreYouActivity.this, R.string.msg_error_initial_loading, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The map's answer comes back as request code 7 in onActivityResult, under the
	 * map_result_search extra.
	 */
	public void openMapForLocation() {
		Intent mapIntent = new Intent(this, MapForLocationActivity.class);
		startActivityForResult(mapIntent, 7);
		progressDialog.dismiss();
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	/**
	 * Reacts only to fadeAnimation: it swaps the spinner for the address form, and the first time
	 * it loads the saved country. If that fails, the form becomes INVISIBLE, keeping its space in
	 * the layout.
	 */
	@Override
	public void onAnimationEnd(Animation animation) {
		if (animation == fadeAnimation) {
			(findViewById(R.id.progress_get_city_info)).setVisibility(View.GONE);
			(findViewById(R.id.layout_container_input_address)).setVisibility(View.VISIBLE);
			if (firstLoad) {
				try {
					Logger.debug("LOG DELIVERY", "first load animation end");
					loadSavedCountry();
					firstLoad = false;
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(this, R.string.msg_error_loading_city, Toast.LENGTH_LONG).show();
					(findViewById(R.id.layout_container_input_address)).setVisibility(View.INVISIBLE);
				}
			}
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	/**
	 * On RESULT_OK, request 7 parses the map result into onGeocodeResult, request 6 reloads the
	 * country after a picker, and request 11 passes RESULT_OK back to the caller and finishes.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Logger.debug("LOG DELIVERY", "activityresult where are you");
		Logger.debug("LOG DELIVERY", "useFB result: " + useFacebook);
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}

		if (resultCode == RESULT_OK) {
			Logger.debug("LOG DELIVERY", "resultcode: " + resultCode);
			if (progressDialog != null) {
				progressDialog.dismiss();
			}

			if (requestCode == 7) {
				try {
					onGeocodeResult(new JSONObject(data.getStringExtra("map_result_search")));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if (requestCode == 6) {
				try {
					Logger.debug("LOG DELIVERY", "first load activity result");
					loadSavedCountry();
					firstLoad = false;
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(this, R.string.msg_error_loading_city, Toast.LENGTH_LONG).show();
					(findViewById(R.id.layout_container_input_address)).setVisibility(View.INVISIBLE);
				}
			}

			if (requestCode == 11) {
				Logger.debug("LOG DELIVERY", "finish in request where are you");
				setResult(RESULT_OK);
				finish();
			}

			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		} else if (resultCode == 17) {
			String gps = settingsPreferences.getString("gps", "");
			Intent intent = new Intent(this, RestaurantsListActivity.class);
			intent.putExtra("gps", gps);
			settingsPreferences.edit().putBoolean("NEW_ADDRESS", true).commit();
			startActivity(intent);
		}
	}

	/**
	 * Keeps only the first location, preferring the GPS fix over the network fix. Latitude 4.65
	 * and longitude -74.05 become "4.65,-74.05". Listening stops only on an update that arrives
	 * after a location is already stored. If neither fix exists, a pending request still retries,
	 * and with no location stored that retry starts listening again.
	 */
	@Override
	public void onLocationUpdated() {
		if (getGpsLocation().isEmpty()) {
			if (locationHelper.getGpsLocation() != null) {
				saveGps(locationHelper.getGpsLocation().getLatitude() + ","
						+ locationHelper.getGpsLocation().getLongitude());
			} else if (locationHelper.getNetworkLocation() != null) {
				saveGps(locationHelper.getNetworkLocation().getLatitude() + ","
						+ locationHelper.getNetworkLocation().getLongitude());
			}

			if (locationRequested) {
				locationRequested = false;
				requestCurrentLocation();
			}
		} else {
			locationHelper.stopListening();
		}
	}

	@Override
	public void onPermissionDenied() {
		requestLocationPermission();
	}

	/**
	 * Resumes listening once permission arrives.
	 */
	@Override
	protected void onLocationPermissionGranted() {
		super.onLocationPermissionGranted();
		locationHelper.startListening();
	}

	/**
	 * After the toast, a pending location request is processed with whatever location is already
	 * stored.
	 */
	@Override
	protected void onLocationPermissionDenied() {
		super.onLocationPermissionDenied();
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		Toast.makeText(this, R.string.we_need_gps_permission, Toast.LENGTH_LONG).show();
		onLocationUpdated();
	}

	/**
	 * The network provider is queried only when GPS is off; either provider being enabled is
	 * enough.
	 */
	private boolean isLocationEnabled() {
		boolean isEnabled;
		boolean isEnabledNetwork = false;
		LocationManager mgr = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
		boolean isEnabledGPS = mgr.isProviderEnabled(LocationManager.GPS_PROVIDER);
		if (!isEnabledGPS) {
			isEnabledNetwork = mgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		}
		isEnabled = isEnabledGPS || isEnabledNetwork;
		if (isEnabled) {
			Logger.debug("LOG DELIVERY", "location source found");
		}
		return isEnabled;
	}
}
