/*
 * Lets the user pick a country and then a city in a two-page ViewFlipper. The page order depends
 * on the CALL_FROM_ACTIVITY extra: with 12, the city page comes first and is filled from the
 * stored city's country; otherwise the country page comes first. Picking a country builds the city
 * adapter and flips forward. Picking a city runs a CityDetailTask, whose "get_ciudad" reply
 * reaches onDataChanged; on success, onCityLoaded saves the city settings and, depending on the
 * same extra, returns to the caller or opens the next screen. Title changes run as a fade-out
 * whose end handler sets the new text and fades it back in.
 */
package com.mivirel.android.domiciliosbogota.ui;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.mivirel.android.domiciliosbogota.ClickDeliveryApplication;
import com.mivirel.android.domiciliosbogota.adapter.LocationAdapter;
import com.mivirel.android.domiciliosbogota.model.AppConfig;
import com.mivirel.android.domiciliosbogota.tasks.CityDetailTask;
import com.mivirel.android.domiciliosbogota.tasks.CityInfoTask;
import com.mivirel.android.domiciliosbogota.tasks.UserProfileTask;
import com.mivirel.android.domiciliosbogota.screen.ScreenName;
import com.mivirel.android.domiciliosbogota.ui.dialogs.AlertMessageDialog;
import com.mivirel.android.domiciliosbogota.util.DeliveryUtils;
import com.mivirel.android.domiciliosbogota.util.Logger;
import com.mivirel.android.peru.R;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangeLocationActivity extends CheckoutBaseActivity implements Animation.AnimationListener {

	ViewFlipper viewFlipper;
	Animation slideInLeft;
	Animation slideOutRight;
	Animation slideOutLeft;
	Animation slideInRight;
	Animation fadeIn;
	Animation fadeOut;
	LocationAdapter cityAdapter;
	LocationAdapter countryAdapter;
	/**
	 * Last selected country id, replaced on each country pick or by the stored city's country.
	 */
	Integer countryId = 0;
	Integer cityId = 0;
	/**
	 * Set when the no-location dialog is shown, and forwarded to WhereAreYouActivity so it knows
	 * the dialog was already seen.
	 */
	boolean deepLinkDialogShown = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_location);

		// Appends a marker for this screen to the shared screenBreadCrumb string each time the screen
		// is created.
		ClickDeliveryApplication.screenBreadCrumb += "[" + ScreenName.change_location.name() + "]";

		getCustomActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		getCustomActionBar().setCustomView(R.layout.title_action_bar_change_location);
		((TextView) getCustomActionBar().getCustomView().findViewById(R.id.text_title_bar))
				.setText(R.string.text_title_bar_select_country);

		progressDialog.setMessage(getString(R.string.text_loading_new_city));

		viewFlipper = (ViewFlipper) findViewById(R.id.flipper_location);

		// Value 12 puts the city page at index 0; every other value puts the country page there.
		switch (getIntent().getIntExtra("CALL_FROM_ACTIVITY", 0)) {
			case 12:
				viewFlipper.addView(getLayoutInflater().inflate(R.layout.view_change_city, null));
				viewFlipper.addView(getLayoutInflater().inflate(R.layout.view_change_country, null));
				((TextView) getCustomActionBar().getCustomView().findViewById(R.id.text_title_bar))
						.setText(R.string.text_title_bar_select_city);
				// Only this branch fills the city list at startup; in the default order it is
				// filled by onCountrySelected.
				showStoredCountryCities();
				break;
			default:
				viewFlipper.addView(getLayoutInflater().inflate(R.layout.view_change_country, null));
				viewFlipper.addView(getLayoutInflater().inflate(R.layout.view_change_city, null));
				break;
		}

		slideInLeft = AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left);
		slideOutRight = AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right);
		slideOutLeft = AnimationUtils.loadAnimation(this, R.anim.slide_out_left);
		slideInRight = AnimationUtils.loadAnimation(this, R.anim.slide_in_right);

		fadeIn = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
		fadeOut = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);

		// Both fades report to this activity, but only the end of fadeOut triggers any action.
		fadeIn.setAnimationListener(this);
		fadeOut.setAnimationListener(this);

		// The first flip moves forward, so new pages slide in from the right.
		viewFlipper.setInAnimation(slideInRight);
		viewFlipper.setOutAnimation(slideOutLeft);

		// The adapter itself is registered as the click listener for its list.
		countryAdapter = new LocationAdapter(
				this,
                ((ClickDeliveryApplication)getApplicationContext()).getCountries(),
                true
		);
		((ListView) findViewById(R.id.list_view_country)).setAdapter(countryAdapter);
		((ListView) findViewById(R.id.list_view_country)).setOnItemClickListener(countryAdapter);

		Intent currentIntent = getIntent();
		// IS_GUEST defaults to true. A guest who is not logged in gets a CityInfoTask for the
		// stored CITY_ID; anyone else sees the deep-link dialog only when the intent carries
		// DEEP_LINK_URL.
		if (settingsPreferences.getBoolean("IS_GUEST", true) && !AppConfig.isLoggedIn()) {
			AsyncTaskInstrumentation.execute(new CityInfoTask(this), settingsPreferences.getString("CITY_ID", ""), DeliveryUtils.getApiClientId());
		} else {
			if (currentIntent.hasExtra("DEEP_LINK_URL")){
				showDeepLinkDialog();
			}
		}

	}

	@Override
	protected ScreenName getScreenName() {
		return ScreenName.change_location;
	}

	private void showDeepLinkDialog() {
		deepLinkDialogShown = true;
		AlertMessageDialog alertDialog = new AlertMessageDialog();
		alertDialog.setDeliveryActivity(this);
		alertDialog.setMessageText(R.string.text_cant_reach_location);
		alertDialog.setConfirmText(R.string.text_continue);
		FragmentTransaction dialogTransaction = getSupportFragmentManager().beginTransaction();
		dialogTransaction.add(alertDialog, "noLocDialog");
		DeliveryUtils.commitFragmentSafely(getSupportFragmentManager(), dialogTransaction);
	}


	public void showStoredCountryCities() {
		try {
			// An empty or malformed stored value makes init throw a JSONException. The catch then
			// leaves the city list without an adapter.
			JSONObject cityConfig = JSONObjectInstrumentation.init(settingsPreferences.getString("JSON_INIT_CONFIG_CITY", ""));
			countryId = Integer.parseInt(cityConfig.getString("pais_id"));

			cityAdapter = new LocationAdapter(
					this,
					((ClickDeliveryApplication)getApplicationContext()).getCitiesByCountry().get(
							"" + countryId),
					false
			);
			((ListView) findViewById(R.id.list_view_city)).setAdapter(cityAdapter);
			((ListView) findViewById(R.id.list_view_city)).setOnItemClickListener(cityAdapter);
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	public void onCountrySelected(int position) {
		try {
			countryId = ((JSONObject) ((ListView) findViewById(R.id.list_view_country))
					.getItemAtPosition(position)).getInt("id");
			cityAdapter = new LocationAdapter(
					this,
                    ((ClickDeliveryApplication)getApplicationContext()).getCitiesByCountry().get(
							"" + countryId),
					false
			);
			((ListView) findViewById(R.id.list_view_city)).setAdapter(cityAdapter);
			((ListView) findViewById(R.id.list_view_city)).setOnItemClickListener(cityAdapter);
			viewFlipper.showNext();
			// After moving forward, the animations are reversed so the next flip, back to
			// countries, slides the other way.
			viewFlipper.setInAnimation(slideInLeft);
			viewFlipper.setOutAnimation(slideOutRight);

			((TextView) getCustomActionBar().getCustomView().findViewById(R.id.text_title_bar))
					.startAnimation(fadeOut);
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	public void goBackToCountries() {
		viewFlipper.showPrevious();
		viewFlipper.setInAnimation(slideInRight);
		viewFlipper.setOutAnimation(slideOutLeft);

		((TextView) getCustomActionBar().getCustomView().findViewById(R.id.text_title_bar))
				.startAnimation(fadeOut);
	}

	public void onCitySelected(int position) {
		try {
			cityId = ((JSONObject) ((ListView) findViewById(R.id.list_view_city))
					.getItemAtPosition(position)).getInt("id");
			Logger.debug("LOG DELIVERY", "show progress dialog");
			// The dialog is shown only if it is not already showing, so repeated taps do not stack
			// it.
			if (progressDialog != null && !progressDialog.isShowing()) {
				progressDialog.show();
			}
			AsyncTaskInstrumentation.execute(new CityDetailTask(this), cityId.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	private void onCityLoaded(JSONObject response) {
		try {
			// The response must contain data.ciudad with "pais_id" and "id"; a missing key skips
			// all saving and shows the error toast.
			String countryId = response.getJSONObject("data").getJSONObject("ciudad").getString("pais_id");

			// commit() is synchronous, so the profile task below reads the new CITY_ID.
			settingsPreferences.edit()
					.putString("JSON_INIT_CONFIG_CITY", JSONObjectInstrumentation.toString(response.getJSONObject("data").getJSONObject("ciudad")))
					.putString("CITY_ID", response.getJSONObject("data").getJSONObject("ciudad").getString("id"))
					.putString("COUNTRY_ID", countryId)
					.commit();

			if(!settingsPreferences.getBoolean("IS_GUEST", true) ){
				// Registered users also get their profile refreshed for the new city, with the
				// "User" preference defaulting to "0".
				AsyncTaskInstrumentation.execute(new UserProfileTask(this), settingsPreferences.getString("CITY_ID",""), settingsPreferences.getString("User","0"));
			}
			// Values 12 and 6 simply return RESULT_OK to the caller. Value 9 opens the next
			// screen: a registered user with a deep link goes to WhereAreYouActivity and this
			// screen closes at once. Without a link, that user goes to HomeActivity under request
			// 6. A guest always goes to WhereAreYouActivity under request 15. Removing
			// DEEP_LINK_URL from this intent keeps the link from being forwarded twice.
			switch (getIntent().getIntExtra("CALL_FROM_ACTIVITY", 0)) {
				case 12:
					setResult(RESULT_OK);
					finish();
					break;
				case 9:
					if (!settingsPreferences.getBoolean("IS_GUEST", true)) {
						Intent intentDeepLink = getIntent();
						if (intentDeepLink.hasExtra("DEEP_LINK_URL")){
							Intent intent = new Intent(this, WhereAreYouActivity.class);
							intent.putExtra("DEEP_LINK_URL", intentDeepLink.getStringExtra("DEEP_LINK_URL").toString());
							intent.putExtra("ALREADY_SHOWN_DIALOG_LOCATE_DEEPLINK", deepLinkDialogShown);
							intentDeepLink.removeExtra("DEEP_LINK_URL");
							startActivityForResult(intent, 6);
							this.finish();
						} else {
							startActivityForResult(new Intent(this, HomeActivity.class),
									6);
						}
					} else {
						Intent intent = new Intent(this, WhereAreYouActivity.class);
						Intent intentDeepLink = getIntent();
						if (intentDeepLink.hasExtra("DEEP_LINK_URL")){
							intent.putExtra("DEEP_LINK_URL", intentDeepLink.getStringExtra("DEEP_LINK_URL").toString());
							intent.putExtra("ALREADY_SHOWN_DIALOG_LOCATE_DEEPLINK", deepLinkDialogShown);
							intentDeepLink.removeExtra("DEEP_LINK_URL");
						}
						startActivityForResult(intent, 15);
					}
					setResult(RESULT_OK);
					break;
                case 6:
                    setResult(RESULT_OK);
                    finish();
                    break;
				default:
					break;
			}
			progressDialog.dismiss();
		} catch (JSONException e) {
			e.printStackTrace();
			Toast.makeText(this, R.string.msg_error_loading_city, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		if (animation == fadeOut) {
			// Index 0 gets the country title and index 1 the city title, whatever page order was
			// chosen in onCreate.
			if (viewFlipper.getDisplayedChild() == 0) {
				((TextView) getCustomActionBar().getCustomView().findViewById(R.id.text_title_bar))
						.setText(R.string.text_title_bar_select_country);
			} else {
				((TextView) getCustomActionBar().getCustomView().findViewById(R.id.text_title_bar))
						.setText(R.string.text_title_bar_select_city);
			}
			((TextView) getCustomActionBar().getCustomView().findViewById(R.id.text_title_bar))
					.startAnimation(fadeIn);
		}

	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onBackPressed() {
		switch (getIntent().getIntExtra("CALL_FROM_ACTIVITY", 0)) {
			case 12:
				super.onBackPressed();
				break;
			default:
				// In the default order, back from the city page returns to the country page
				// instead of leaving the screen.
				if (viewFlipper.getDisplayedChild() == 1) {
					goBackToCountries();
				} else {
					super.onBackPressed();
				}
				break;
		}
	}

	@Override
	public void onDataChanged(Object data, String msg, int code) {
		if (msg.equalsIgnoreCase("get_ciudad")) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			// Codes 0 and 2 count as failures; any other code, such as 1, hands the data to
			// onCityLoaded.
			if (code != 2 && code != 0) {
				onCityLoaded((JSONObject) data);
			} else {
				Toast.makeText(this, R.string.msg_error_loading_city, Toast.LENGTH_LONG).show();
			}
		} else if (msg.equalsIgnoreCase("get_version")) {
			handleVersionCheck((JSONObject) data, code, true);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a RESULT_OK from request 6 or 15 closes this screen as well; any other request code
		// is ignored.
		if(resultCode == RESULT_OK) {
			switch (requestCode) {
				case 6:
					finish();
					break;
				case 15:
					finish();
			}
		}
	}

	@Override
	public void onConfirmTag(String tag) {
		// Confirming the dialog added with tag "noLocDialog" runs no code here.
		if (tag.compareTo("noLocDialog") == 0) {

		}
	}

	@Override
	public void onCancelTag(String tag) {

	}

	@Override
	public void onNeutralTag(String tag) {

	}

}
