/*
 * Runs the home screen, where the user picks a delivery location in one of three ways: a saved
 * address, the current device location, or a typed address. Once a location is chosen, it opens
 * the restaurant list or a single restaurant's menu. Background tasks report back through
 * onDataChanged, which sends each result to a handler based on its method string. The handlers
 * share state through a few fields and the settings preferences: gpsCoordinates and lastLocation
 * hold the fix, and the locating, gpsTimedOut and useCurrentLocation flags drive the GPS search.
 * The ViewFlipper has two pages, the saved-address list at index 0 and the new-address form at
 * index 1. Animation ends chain the steps that build and reveal that form.
 */
package com.mivirel.android.domiciliosbogota.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.appboy.Appboy;
import com.appboy.ui.inappmessage.AppboyInAppMessageManager;
import com.mivirel.android.domiciliosbogota.ClickDeliveryApplication;
import com.mivirel.android.domiciliosbogota.adapter.AddressAdapter;
import com.mivirel.android.domiciliosbogota.adapter.OrdersAdapter;
import com.mivirel.android.domiciliosbogota.location.LocationTracker;
import com.mivirel.android.domiciliosbogota.model.AppConfig;
import com.mivirel.android.domiciliosbogota.task.AddressLookupTask;
import com.mivirel.android.domiciliosbogota.tasks.CityInfoTask;
import com.mivirel.android.domiciliosbogota.tasks.GeocodeTask;
import com.mivirel.android.domiciliosbogota.tasks.GpsAddressTask;
import com.mivirel.android.domiciliosbogota.task.LocationTask;
import com.mivirel.android.domiciliosbogota.task.PaymentHistoryTask;
import com.mivirel.android.domiciliosbogota.tracking.adjust.AdjustTracker;
import com.mivirel.android.domiciliosbogota.screen.GtmTracker;
import com.mivirel.android.domiciliosbogota.screen.ScreenName;
import com.mivirel.android.domiciliosbogota.ui.dialogs.AlertMessageDialog;
import com.mivirel.android.domiciliosbogota.ui.dialogs.NearbyAddressDialog;
import com.mivirel.android.domiciliosbogota.ui.dialogs.OrdersDialog;
import com.mivirel.android.domiciliosbogota.util.DeliveryUtils;
import com.mivirel.android.domiciliosbogota.util.ImageResizeTransform;
import com.mivirel.android.domiciliosbogota.util.Logger;
import com.mivirel.android.domiciliosbogota.util.NetworkUtils;
import com.mivirel.android.peru.R;
import com.facebook.login.LoginManager;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.lang.reflect.Field;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own listener for clicks, animations, list items, location callbacks and
 * dialogs, so every callback reads and writes the same fields below.
 */
public class HomeActivity extends CheckoutBaseActivity implements
        View.OnClickListener, Animation.AnimationListener, AdapterView.OnItemClickListener, LocationTracker.LocationCallback, AlertMessageDialog.Listener, NearbyAddressDialog.AddressItemClickListener, OrdersDialog.OrderItemClickListener, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Filled only when the payment history result has status 1. The action_my_pay menu item stays
     * hidden until then, so this list is shown only after a successful load.
     */
    JSONArray payOrders = new JSONArray();
    private LocationTracker locationHelper;
    private AddressAdapter addressAdapter;
    private AddressAdapter nearbyAdapter;
    private OrdersAdapter ordersAdapter;
    private ViewFlipper viewFlipper;
    private ListView addressListView;
    private LinearLayout headerView;
    private JSONArray ordersArray, addressStructure;
    private JSONObject configJson;
    private String facebookAvatarUrl;
    private Animation slideInLeft, slideOutRight, slideOutLeft, slideInRight,
            fadeInList, fadeOutList, fadeInAddressList, fadeOutProgress,
            fadeOutNewAddress, fadeInNewAddress;
    /**
     * Holds the fix as "lat,lng", for example "4.6,-74.08". While it is empty, onLocationUpdated
     * records the next fix; once it is set, later updates just stop listening.
     */
    private String gpsCoordinates = "";
    private Location lastLocation;
    /**
     * Set by startLocating and cleared by the first onLocationUpdated that follows, so each
     * current-location search starts exactly one GpsAddressTask.
     */
    private boolean locating = false;
    private Menu menu;
    /**
     * Gates openRestaurantsForCurrentLocation. It is set false when the nearby dialog already
     * opened the restaurant list, which stops the later app-load result from opening a second one.
     */
    private boolean useCurrentLocation = true;
    private ImageView bannerImage;
    /**
     * Non-null while a LocationTask is running. handleLastOrders clears it, so onResume starts a
     * new task only after the previous result has arrived.
     */
    private LocationTask lastOrdersTask = null;
    /**
     * The last saved-address list received; onAnimationEnd reads it to pick between the list
     * header and the empty-state views.
     */
    private JSONArray addressesJson = new JSONArray();
    /**
     * Set when loadCityData cannot read city data from the application context; handleAppLoad then
     * saves the initial data, reloads the city and clears it.
     */
    private boolean needsReload = false;
    /**
     * Guards the 15 second timeout runnable: every location result sets it true so that the
     * pending timeout does nothing, and startLocating resets it to false for a new search.
     */
    private boolean gpsTimedOut = false;
    /** Holds the pending 15 second timeout, so a new search drops the one of an earlier search. */
    private final Handler locationTimeoutHandler = new Handler();
    /**
     * Sent to GpsAddressTask; it holds the defaultDistance string only during a current-location
     * search and is reset to empty by every click and by loadCityData.
     */
    private String distance;

    /**
     * Clears ViewConfiguration's permanent menu key flag so the overflow menu is shown.
     */
    private void disablePermanentMenuKey() {
        // The field is static, so the config instance passed to setBoolean is ignored; if the
        // field cannot be found or written, the exception is only logged and the menu key setting
        // is left unchanged.
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception ex) {
            Logger.error("LOG DELIVERY", "Failed trying to set permanent menu key");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        distance = "";
        setContentView(R.layout.activity_home);
        inAppRefreshEnabled = true;
        // ScreenName.home.name() is "home", so screenBreadCrumb becomes "[home]".
        ClickDeliveryApplication.screenBreadCrumb = "[" + ScreenName.home.name() + "]";
        viewFlipper = (ViewFlipper) findViewById(R.id.flipper_home);
        locationHelper = new LocationTracker(this);
        // Pages must be added in this order: the code reaches the list as child 0 and the form as
        // child 1, and onBackPressed tests getDisplayedChild() == 1.
        viewFlipper.addView(getLayoutInflater().inflate(
                R.layout.view_home_list_address, null));
        viewFlipper
                .addView(getLayoutInflater().inflate(
                        R.layout.view_add_new_address, null));

        slideInLeft = AnimationUtils.loadAnimation(this,
                android.R.anim.slide_in_left);
        slideOutRight = AnimationUtils.loadAnimation(this,
                android.R.anim.slide_out_right);
        slideOutLeft = AnimationUtils.loadAnimation(this, R.anim.slide_out_left);
        slideInRight = AnimationUtils.loadAnimation(this, R.anim.slide_in_right);
        fadeInList = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
        fadeOutList = AnimationUtils
                .loadAnimation(this, android.R.anim.fade_out);
        fadeInAddressList = AnimationUtils.loadAnimation(this,
                android.R.anim.fade_in);
        fadeOutProgress = AnimationUtils.loadAnimation(this,
                android.R.anim.fade_out);
        // These are the forward animations. showNewAddressPage swaps in the reverse pair after
        // showNext, and showPreviousPage swaps back, so each direction slides the right way.
        viewFlipper.setInAnimation(slideInRight);
        viewFlipper.setOutAnimation(slideOutLeft);
        fadeInNewAddress = AnimationUtils.loadAnimation(this,
                android.R.anim.fade_in);
        fadeOutNewAddress = AnimationUtils.loadAnimation(this,
                android.R.anim.fade_out);

        // Every fade reports to onAnimationEnd, which tells them apart by reference. That is why
        // fadeInList and fadeInAddressList are separate objects even though both load fade_in.
        fadeOutNewAddress.setAnimationListener(this);
        fadeInList.setAnimationListener(this);
        fadeOutList.setAnimationListener(this);
        fadeInAddressList.setAnimationListener(this);
        fadeOutProgress.setAnimationListener(this);
        fadeInNewAddress.setAnimationListener(this);
        // Drops search values left from an earlier visit; searchNewAddress writes this key again
        // after a valid search.
        settingsPreferences.edit().remove("VALUES_FROM_SEARCH").commit();
        headerView = (LinearLayout) getLayoutInflater().inflate(
                R.layout.header_list_home, null);

        headerView.findViewById(R.id.layout_button_new_address)
                .setOnClickListener(this);
        headerView.findViewById(R.id.layout_button_current_loc)
                .setOnClickListener(this);
        headerView.findViewById(R.id.layout_edit_address).setOnClickListener(this);
        viewFlipper.getChildAt(1)
                .findViewById(R.id.layout_button_search_restaurant)
                .setOnClickListener(this);
        findViewById(R.id.get_orders).setOnClickListener(this);

        findViewById(R.id.layout_location_container).setOnClickListener(this);
        addressListView = (ListView) viewFlipper.getChildAt(0).findViewById(R.id.list_address_home);
        addressListView.setOnItemClickListener(this);
        addressListView.setAdapter(null);
        // The header is added as not selectable and sits at list position 0, which is why
        // onItemClick ignores position 0.
        addressListView.addHeaderView(headerView, null, false);

        bannerImage = (ImageView) findViewById(R.id.img_bkg_banner_logged);

        progressDialog.setMessage(getString(R.string.text_locating));

        SharedPreferences gcmPreferences = getSharedPreferences("push_settings", MODE_PRIVATE);
        Appboy.getInstance(this).registerAppboyPushMessages(gcmPreferences.getString("PUSH_TOKEN", "123"));

        // Listening starts at once so that a fix may already exist when the user taps the
        // current-location button; loadCityData(true) loads the city without the "location
        // changed" toast.
        requestLocationUpdates();
        loadCityData(true);
        ((TextView) findViewById(R.id.text_name_avatar))
                .setText(settingsPreferences.getString("nombre", ""));
        // loadCityData already parsed this config above; if the preference is absent or malformed,
        // the JSONException is only printed and addressStructure keeps its earlier value.
        try {
            configJson = new JSONObject(settingsPreferences.getString(
                    "JSON_INIT_CONFIG_CITY", ""));
            addressStructure = configJson.getJSONArray("estructura_direccion");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        getCustomActionBar().getCustomView()
                .findViewById(R.id.dummy_img).setVisibility(View.INVISIBLE);

        // A profile avatar is loaded only when a Facebook user id is stored; otherwise the
        // layout's default image stays.
        if (!settingsPreferences.getString("facebook_userid", "").isEmpty()) {
            facebookAvatarUrl = "https://graph.facebook.com/"
                    + settingsPreferences.getString("facebook_userid", "")
                    + "/picture?type=square&height=200&type=normal&width=200";

            Picasso.with(this).load(facebookAvatarUrl).transform(new ImageResizeTransform(120, 0))
                    .fit().placeholder(R.drawable.placeholder_login)
                    .error(R.drawable.placeholder_login)
                    .into((ImageView) findViewById(R.id.img_profile_avatar));
        }

        Tracker t = ((ClickDeliveryApplication) this.getApplication())
                .getTracker();
        loadConfig();

        // IS_GUEST defaults to true, so a missing flag is reported under the guest screen name.
        if (settingsPreferences.getBoolean("IS_GUEST", true)) {
            t.setScreenName("HomeGuest");
            t.send(new HitBuilders.ScreenViewBuilder().build());
        } else {
            t.setScreenName("HomeRegistered");
            t.send(new HitBuilders.ScreenViewBuilder().build());
        }

        new CityInfoTask(this).execute(settingsPreferences.getString("CITY_ID", ""), DeliveryUtils.getApiClientId());
        registerGcm();

        View cardio = findViewById(R.id.buttonCardIO);
        cardio.setOnClickListener(this);

        Intent intent = getIntent();

        // A deep-link launch shows the no-location dialog unless the caller set
        // ALREADY_SHOWN_DIALOG_LOCATE_DEEPLINK to true.
        if (intent.hasExtra("DEEP_LINK_URL") && !intent.getBooleanExtra("ALREADY_SHOWN_DIALOG_LOCATE_DEEPLINK", false)) {
            showNoLocationDialog();
        }

        disablePermanentMenuKey();
    }

    private void showNoLocationDialog() {
        AlertMessageDialog noLocationDismissDialog = new AlertMessageDialog();

        noLocationDismissDialog.setDeliveryActivity(this);
        noLocationDismissDialog.setMessageText(R.string.text_cant_reach_location);
        noLocationDismissDialog.setConfirmText(R.string.text_continue);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        ft.add(noLocationDismissDialog, "noLocDialog");

        DeliveryUtils.commitFragmentSafely(getSupportFragmentManager(), ft);
    }

    @Override
    public void onDestroy() {
        setResult(RESULT_OK);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.home, menu);
        // Hidden until handlePaymentHistory reports status 1. The menu is stored before the
        // payment task starts, so handlePaymentHistory can always find it.
        menu.findItem(R.id.action_my_pay).setVisible(false);
        this.menu = menu;
        new PaymentHistoryTask(settingsPreferences, this).execute(
                settingsPreferences.getString("User", "0"),
                settingsPreferences.getString("CITY_ID", ""));

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_my_pay:
                showOrdersDetail(payOrders);
                break;
            case R.id.action_terms:
                openTermsConditions();
                break;
            case R.id.action_policy:
                openPrivacyPolicy();
                break;
            case R.id.action_logout:
                showLogoutDialog();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Only shows the logout confirmation, tagged "logout"; the actual logout runs in onConfirmTag
     * when the user confirms.
     */
    public void showLogoutDialog() {

        AlertMessageDialog logoutDialog = new AlertMessageDialog();

        logoutDialog.setDeliveryActivity(this);
        logoutDialog.setTitleText(R.string.tittle_logout);
        logoutDialog.setMessageText(R.string.msg_logout);
        logoutDialog.setConfirmText(R.string.text_yes);
        logoutDialog.setCancelText(R.string.text_no);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        ft.add(logoutDialog, "logout");

        DeliveryUtils.commitFragmentSafely(getSupportFragmentManager(), ft);

    }

    /**
     * Once fadeOutList ends, onAnimationEnd hides the location container and, if the form has no
     * fields yet, starts the chain that builds them.
     */
    private void showNewAddressPage() {
        viewFlipper.showNext();
        viewFlipper.setInAnimation(slideInLeft);
        viewFlipper.setOutAnimation(slideOutRight);
        findViewById(R.id.layout_location_container).startAnimation(fadeOutList);
    }

    private void showPreviousPage() {
        viewFlipper.showPrevious();
        viewFlipper.setInAnimation(slideInRight);
        viewFlipper.setOutAnimation(slideOutLeft);
        findViewById(R.id.layout_location_container).startAnimation(fadeInList);
    }

    /**
     * Called only from startCurrentLocationSearch, after the timeout is posted. Resetting
     * gpsTimedOut here re-arms that timeout, and setting locating makes the next fix start
     * GpsAddressTask.
     */
    private void startLocating(boolean clearCoordinates) {
        gpsTimedOut = false;
        locating = true;
        progressDialog.setMessage(getString(R.string.text_locating));

        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }

        // Clearing the coordinates forces onLocationUpdated to record a fresh fix instead of just
        // stopping the listener.
        if (clearCoordinates) {
            gpsCoordinates = "";
        }

        // When offline or with no provider enabled, only a toast appears. The progress dialog
        // stays up until the 15 second timeout dismisses it and opens the form.
        if (NetworkUtils.isOnline(this)) {
            if (isLocationAvailable()) {
                requestLocationUpdates();
            } else {
                Toast.makeText(this, R.string.msg_no_location_avaliable,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.msg_network_need, Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * The Handler is created on the main thread, so the runnable sees the same gpsTimedOut as the
     * callbacks. A search that gets no result within 15000 ms falls back to the typed-address
     * form.
     */
    private void startLocationTimeout() {
        locationTimeoutHandler.removeCallbacksAndMessages(null);
        locationTimeoutHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (!gpsTimedOut) {
                    Logger.debug("LOG DELIVERY", "Timeout gps reach, redirect to search by address");
                    gpsTimedOut = true;
                    onLocationTimeout();
                }
            }
        }, 15000);
    }

    private void onLocationTimeout() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        locationHelper.stopListening();
        Toast.makeText(this, R.string.msg_time_out_reach_gps_home, Toast.LENGTH_LONG).show();
        showNewAddressPage();
    }

    private void requestLocationUpdates() {
        locationHelper.setGpsCallback(this);
        locationHelper.setNetworkCallback(this);
        locationHelper.startListening();
    }

    /**
     * True when either the GPS or the network provider is enabled; it does not check whether a fix
     * exists.
     */
    private boolean isLocationAvailable() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
            return true;

        return false;
    }

    /**
     * Null or empty data shows the empty-state views, but an adapter is still created from that
     * data. The adapter also serves as the long-click listener.
     */
    private void showAddressList(JSONArray data) {
        if (data == null || data.length() == 0) {
            headerView.findViewById(R.id.text_title).setVisibility(View.GONE);
            findViewById(R.id.layout_edit_address).setVisibility(View.INVISIBLE);
            findViewById(R.id.layout_no_address_list).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.layout_no_address_list).setVisibility(View.GONE);
            headerView.findViewById(R.id.text_title).setVisibility(View.VISIBLE);
            findViewById(R.id.layout_edit_address).setVisibility(View.VISIBLE);
        }

        addressAdapter = new AddressAdapter(data, getLayoutInflater(), true, false, this);
        addressListView.setAdapter(addressAdapter);
        addressListView.setOnItemLongClickListener(addressAdapter);

        addressListView.startAnimation(fadeInAddressList);
    }

    /**
     * Saves PLAIN_ADDRESS as the address plus the city, so "Cra 7 # 10" in city "Bogota" gives
     * "Cra 7 # 10, Bogota". It then saves the full address JSON as DELIVERY_ADDRESS and opens the
     * list with request code 10. If "gps" is missing, the preferences written before it stay, but
     * no activity starts.
     */
    private void openRestaurantsFromAddress(int position) {
        Intent addressIntent = new Intent(this, RestaurantsListActivity.class);
        JSONObject addressJson;
        try {
            addressJson = addressAdapter.getAddressAt(position);
            addressIntent.putExtra("address", addressJson.getString("direccion"));
            settingsPreferences.edit().putString("PLAIN_ADDRESS",
                    addressJson.getString("direccion") + ", " + settingsPreferences.getString("CITY_NAME", "")).commit();
            addressIntent.putExtra("gps", addressJson.getString("gps"));
            settingsPreferences
                    .edit()
                    .putString("DELIVERY_ADDRESS",
                            addressJson.toString())
                    .putBoolean("NEW_ADDRESS", false).commit();
            settingsPreferences.edit().putString("locationMethod", "manual").apply();
            startActivityForResult(addressIntent, 10);
        } catch (JSONException e) {
            Logger.warn("iarl", "iarl goToRestaurantListFromAddressList");
            e.printStackTrace();
        }
    }

    /**
     * Status 1 opens the menu of the covering restaurant, read from
     * data.Cobertura.establecimiento_id, with request code 13. Status 4 means no coverage, and any
     * other status shows the loading error.
     */
    private void handleRestaurantCoverage(JSONObject result, int status) {

        if (status == 1) {
            Intent i = new Intent(this, MenuRestaurantActivity.class);
            String restaurantId;

            try {
                restaurantId = result.getJSONObject("data")
                        .getJSONObject("Cobertura")
                        .getString("establecimiento_id");
                i.putExtra("restaurant_id", restaurantId);
                i.putExtra("gps", gpsCoordinates);
                i.putExtra("FROM_PROMO", false);
                startActivityForResult(i, 13);
            } catch (JSONException e) {
                Toast.makeText(this, R.string.msg_error_initial_loading,
                        Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }
        } else if (status == 4) {
            Toast.makeText(this, R.string.text_address_no_coverage,
                    Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, R.string.msg_error_initial_loading,
                    Toast.LENGTH_LONG).show();
        }
    }

    public void showNearbyAddresses(JSONArray nearbyAddressJson) {
        nearbyAdapter = new AddressAdapter(nearbyAddressJson,
                getLayoutInflater(), false, false, this);
        NearbyAddressDialog nearbyAddressDialog = new NearbyAddressDialog();
        nearbyAddressDialog.setup(HomeActivity.this, nearbyAdapter);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        ft.add(nearbyAddressDialog, "NearbyAddress");
        DeliveryUtils.commitFragmentSafely(getSupportFragmentManager(), ft);
    }

    /**
     * Relies on lastLocation, which onLocationUpdated sets together with gpsCoordinates. Turning
     * useCurrentLocation off keeps the geocode chain started here from opening a second restaurant
     * list.
     */
    public void confirmOtherAddress() {
        Logger.debug("LOG DELIVERY", "onClickPostiveNearbyAddressDialog");
        Intent i = new Intent(this, RestaurantsListActivity.class);
        i.putExtra("gps", gpsCoordinates);
        useCurrentLocation = false;
        new GeocodeTask(this, 2).execute(lastLocation.getLatitude() + "," + lastLocation.getLongitude());
        settingsPreferences.edit().putString("gps", gpsCoordinates)
                .putBoolean("NEW_ADDRESS", true).commit();
        startActivityForResult(i, 10);
    }

    /**
     * Uses the live fix first and the launching intent's non-empty "gps" extra second. With
     * neither, or if sorting throws JSONException, the list comes back in its original order.
     */
    private JSONArray filterAddressesByDistance(JSONArray addressesJson) {
        String myLocation = "";

        if (this.lastLocation != null) {
            myLocation = lastLocation.getLatitude() + "," + lastLocation.getLongitude();
        } else if (getIntent().getExtras() != null
                && getIntent().getStringExtra("gps") != null
                && !getIntent().getStringExtra("gps").isEmpty()) {
            myLocation = getIntent().getStringExtra("gps");
        }

        if (!myLocation.isEmpty()) {
            try {
                return toJsonArray(sortByDistance(addressesJson, myLocation, "gps"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return addressesJson;
    }

    /**
     * Status 1 shows the list sorted by distance, status 2 shows it as received, and status 0 only
     * shows a toast. A result without "data" becomes an empty list, which shows the empty state.
     */
    private void handleSavedAddressList(JSONObject result, int status) {
        if (findViewById(R.id.progress_bar_home_list).isShown())
            findViewById(R.id.progress_bar_home_list).startAnimation(
                    fadeOutProgress);

        switch (status) {
            case 1:

                try {
                    addressesJson = result.getJSONArray("data");
                } catch (JSONException e) {
                    addressesJson = new JSONArray();
                }

                showAddressList(filterAddressesByDistance(addressesJson));
                break;

            case 2:
                try {
                    addressesJson = result.getJSONArray("data");
                } catch (JSONException e) {
                    addressesJson = new JSONArray();
                }
                showAddressList(addressesJson);
                break;

            case 0:
                Toast.makeText(this, R.string.msg_error_get_address,
                        Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /**
     * Every status dismisses the progress dialog; only status 1 reveals the menu item and replaces
     * payOrders, and the cast assumes the task delivers a JSONArray.
     */
    private void handlePaymentHistory(Object data, int status) {
        switch (status) {
            case 1:
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                menu.findItem(R.id.action_my_pay).setVisible(true);
                payOrders = (JSONArray) data;
                break;

            case 2:
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                menu.findItem(R.id.action_my_pay).setVisible(false);
                break;
            case 0:
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                menu.findItem(R.id.action_my_pay).setVisible(false);
                Toast.makeText(this, R.string.msg_cant_reach_orders,
                        Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /**
     * Each branch sets gpsTimedOut (status 2 only when the dialog was showing) so the pending
     * timeout cannot also open the form. Status 1 lists nearby saved addresses; status 2 geocodes
     * the current fix instead.
     */
    private void handleNearbyAddressList(Object data, int status) {
        switch (status) {
            case 1:
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();

                }
                gpsTimedOut = true;

                try {
                    JSONArray nearbyAddresses = ((JSONObject) data)
                            .getJSONArray("data");
                    showNearbyAddresses(nearbyAddresses);
                } catch (JSONException e) {
                    Toast.makeText(this, R.string.msg_cant_reach_location,
                            Toast.LENGTH_SHORT).show();
                }
                break;

            case 0:
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                gpsTimedOut = true;
                Toast.makeText(this, R.string.msg_cant_reach_location,
                        Toast.LENGTH_SHORT).show();

                break;
            case 2:
                useCurrentLocation = true;
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    gpsTimedOut = true;
                }
                new GeocodeTask(HomeActivity.this, 2).execute(lastLocation.getLatitude() + "," + lastLocation.getLongitude());
                break;
        }
    }

    /**
     * On status 1 it builds "lat,lng" from geometry.location, saves the formatted address as a new
     * DELIVERY_ADDRESS, and looks up that point. Whatever the status, it then stops location
     * updates and removes both callbacks.
     */
    private void handleGeocodeResult(Object data, int status) {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
            gpsTimedOut = true;
        }
        switch (status) {
            case 1:
                try {

                    String address = ((JSONObject) data).optString("formatted_address", "");
                    gpsCoordinates = ((JSONObject) data).getJSONObject("geometry").getJSONObject("location").getString("lat")
                            + ","
                            + ((JSONObject) data).getJSONObject("geometry").getJSONObject("location").getString("lng");
                    settingsPreferences.edit().putString("DELIVERY_ADDRESS", address).putBoolean("NEW_ADDRESS",
                            true).commit();
                    new AddressLookupTask(this).execute(gpsCoordinates);

                } catch (JSONException e) {
                    Toast.makeText(this, R.string.msg_cant_reach_location, Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
                break;

            case 0:

                Toast.makeText(this, R.string.msg_cant_reach_location, Toast.LENGTH_LONG).show();
                break;
        }
        locationHelper.stopListening();

        locationHelper.clearGpsCallback();
        locationHelper.clearNetworkCallback();
    }

    /**
     * The orders button shows only for status 1 with a non-empty array, which ensures ordersArray
     * is set whenever openHistoricalOrders can be clicked.
     */
    private void handleLastOrders(JSONArray result, int status) {
        if (status == 1) {
            ordersArray = result;
            if (ordersArray == null || ordersArray.length() == 0)
                findViewById(R.id.get_orders).setVisibility(View.GONE);
            else
                findViewById(R.id.get_orders).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.get_orders).setVisibility(View.GONE);
        }

        lastOrdersTask = null;
    }

    /**
     * The extras are copied from this activity's own intent, and CALL_FROM_ACTIVITY 6 is added. A
     * RESULT_OK for request 6 reloads the config and the city in onActivityResult.
     */
    private void openChangeLocation() {
        Intent changeLocation = new Intent(HomeActivity.this, ChangeLocationActivity.class);

        Bundle extras = getIntent().getExtras();

        if (extras == null)
            extras = new Bundle();

        extras.putInt("CALL_FROM_ACTIVITY", 6);
        changeLocation.putExtras(extras);
        startActivityForResult(changeLocation, 6);
    }

    /**
     * Nothing happens when the "buscar" field group fails validation. The form values are merged
     * into the city's estructura_geolocalizacion templates and sent for geolocation. If the config
     * cannot be parsed, the map picker opens instead.
     */
    private void searchNewAddress() {
        boolean validation = validateGroup((LinearLayout) findViewById(R.id.layout_input_new_address), "buscar");
        JSONObject geolocateJson = new JSONObject();

        JSONObject geoStructureJson = null;
        try {
            if (validation) {
                JSONObject addressFields = DeliveryUtils.collectFormValues(
                        (LinearLayout) findViewById(R.id.layout_input_new_address),
                        geolocateJson,
                        true);
                geoStructureJson = new JSONObject(settingsPreferences.getString(
                        "JSON_INIT_CONFIG_CITY", "")).getJSONObject(
                        "estructura_geolocalizacion");
                JSONObject geocodeRequest = DeliveryUtils.fillAddressTemplates(geoStructureJson, addressFields);
                paymentSetupDone = false;
                requestGeolocation(geocodeRequest, true);
                settingsPreferences.edit().putString("VALUES_FROM_SEARCH", addressFields.toString()).commit();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            openMapForLocation();
        }
    }

    /**
     * lastLocation may still be null here; the picked place comes back under request code 2 as
     * map_result_search and is handled by openRestaurantsFromMapResult.
     */
    public void openMapForLocation() {
        Intent i = new Intent(this, MapForLocationActivity.class);
        i.putExtra("GPS_LOCATION", lastLocation);
        startActivityForResult(i, 2);
    }

    private String getSelectedAddress() {
        return "";
    }

    /**
     * The local gpsCoordinates shadows the field, so this path writes the coordinates to the
     * intent and the "gps" preference but leaves the field unchanged. A JSONException falls back
     * to the map picker.
     */
    private void openRestaurantsFromMapResult(JSONObject resultJson) {
        try {
            String address = resultJson.getString("formatted_address"), gpsCoordinates = resultJson
                    .getJSONObject("geometry").getJSONObject("location")
                    .getString("lat")
                    + ","
                    + resultJson.getJSONObject("geometry")
                    .getJSONObject("location").getString("lng");

            address.split(",");

            Intent i = new Intent(this, RestaurantsListActivity.class);
            i.putExtra("gps", gpsCoordinates);
            i.putExtra("address", getSelectedAddress());
            settingsPreferences.edit().putString("PLAIN_ADDRESS",
                    getSelectedAddress() + ", " + settingsPreferences.getString("CITY_NAME", "")).commit();
            settingsPreferences.edit().putString("gps", gpsCoordinates)
                    .putString("DELIVERY_ADDRESS", getSelectedAddress())
                    .putBoolean("NEW_ADDRESS", true).commit();
            startActivityForResult(i, 10);
        } catch (JSONException e) {
            e.printStackTrace();
            openMapForLocation();
        }
    }

    private void openHistoricalOrders() {
        Intent i = new Intent(this, HistoricalOrderActivity.class);
        i.putExtra("historical", ordersArray.toString());
        startActivity(i);
    }

    /**
     * Does nothing when useCurrentLocation is false, which happens after the nearby dialog's
     * positive button has already started the list.
     */
    private void openRestaurantsForCurrentLocation() {
        if (useCurrentLocation) {
            Intent i = new Intent(this, RestaurantsListActivity.class);
            i.putExtra("gps", gpsCoordinates);
            settingsPreferences.edit().putString("gps", gpsCoordinates).commit();
            Logger.debug("LOG DELIVERY", "locationGPS from current loc: " + gpsCoordinates);
            startActivityForResult(i, 10);
        }
    }

    @Override
    public void onClick(View v) {
        Logger.debug("iarl", "onclick onclick");
        // Cleared before dispatch so that only the current-location button, which sets it again,
        // sends a distance.
        distance = "";
        switch (v.getId()) {
            case R.id.layout_location_container:
                openChangeLocation();
                break;
            case R.id.get_orders:
                openHistoricalOrders();
                break;
            case R.id.layout_button_current_loc:
                startCurrentLocationSearch();
                break;
            case R.id.layout_button_new_address:
                showNewAddressPage();
                break;
            case R.id.layout_edit_address:
                toggleAddressList();
                break;
            case R.id.layout_button_search_restaurant:
                searchNewAddress();
                break;
        }
    }

    private void showOrdersDetail(JSONArray payOrders) {
        ordersAdapter = new OrdersAdapter(payOrders, getLayoutInflater(), false, HomeActivity.this);
        OrdersDialog ordersDialog = new OrdersDialog();
        ordersDialog.setup(this, ordersAdapter);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        ft.add(ordersDialog, "OrdersDetail");
        DeliveryUtils.commitFragmentSafely(getSupportFragmentManager(), ft);
    }

    /**
     * Assumes showAddressList has already created addressAdapter.
     */
    private void toggleAddressList() {
        if (addressAdapter.isSelectable()) {
            addressAdapter.setSelectable(false);
        } else {
            addressAdapter.setSelectable(true);
        }
    }

    /**
     * Posts the timeout before startLocating re-arms gpsTimedOut; both run on the main thread, and
     * the runnable fires 15 seconds later, so this order is safe.
     */
    private void startCurrentLocationSearch() {
        distance = getString(R.string.defaultDistance);
        startLocationTimeout();
        startLocating(true);
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    /**
     * Drives the form's reveal in steps. fadeOutList hides the location container and, if the form
     * is empty, fades out its progress bar. fadeOutNewAddress builds the fields from
     * addressStructure and fades them in. fadeOutProgress picks between the list and the empty
     * state.
     */
    @Override
    public void onAnimationEnd(Animation animation) {
        if (animation == fadeInList)
            findViewById(R.id.layout_location_container)
                    .setVisibility(View.VISIBLE);
        else if (animation == fadeInAddressList)
            addressListView.setVisibility(View.VISIBLE);
        else if (animation == fadeOutList) {
            findViewById(R.id.layout_location_container).setVisibility(
                    View.INVISIBLE);
            if (((LinearLayout) findViewById(R.id.layout_input_new_address))
                    .getChildCount() == 0) {
                findViewById(R.id.progress_load_new_address).startAnimation(
                        fadeOutNewAddress);
            }
        } else if (animation == fadeOutProgress) {
            findViewById(R.id.progress_bar_home_list).setVisibility(View.INVISIBLE);
            if (addressesJson == null || addressesJson.length() == 0) {
                headerView.findViewById(R.id.text_title).setVisibility(View.GONE);
                findViewById(R.id.layout_edit_address).setVisibility(View.INVISIBLE);
                findViewById(R.id.layout_no_address_list).setVisibility(View.VISIBLE);
            } else {
                headerView.findViewById(R.id.text_title).setVisibility(View.VISIBLE);
                findViewById(R.id.layout_edit_address).setVisibility(View.VISIBLE);
                findViewById(R.id.layout_no_address_list).setVisibility(View.INVISIBLE);

            }
        } else if (animation == fadeOutNewAddress) {
            findViewById(R.id.progress_load_new_address).setVisibility(
                    View.INVISIBLE);
            try {
                buildInputFields(
                        addressStructure,
                        (LinearLayout) viewFlipper.getChildAt(1).findViewById(
                                R.id.layout_input_new_address), "buscar");
                findViewById(R.id.layout_appear_new_address).startAnimation(
                        fadeInNewAddress);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (animation == fadeInNewAddress) {
            findViewById(R.id.layout_appear_new_address).setVisibility(
                    View.VISIBLE);
        }
    }

    /**
     * Prefers the GPS fix over the network fix and records only the first one. With no fix, for
     * example after a permission denial, GpsAddressTask still runs with empty latitude and
     * longitude.
     */
    @Override
    public void onLocationUpdated() {
        if (gpsCoordinates.isEmpty()) {

            if (locationHelper.getGpsLocation() != null) {
                lastLocation = locationHelper.getGpsLocation();
                gpsCoordinates = locationHelper.getGpsLocation().getLatitude() +
                        "," + locationHelper.getGpsLocation().getLongitude();
                Logger.debug("LOG DELIVERY", "location GPS: " + gpsCoordinates);
            } else if (locationHelper.getNetworkLocation() != null) {
                lastLocation = locationHelper.getNetworkLocation();

                gpsCoordinates = locationHelper.getNetworkLocation().getLatitude() +
                        "," + locationHelper.getNetworkLocation().getLongitude();
                Logger.debug("LOG DELIVERY", "location NETWORK: " + gpsCoordinates);
            }

            if (locating) {
                locating = false;
                gpsTimedOut = true;
                if (lastLocation != null)
                    new GpsAddressTask(this, settingsPreferences).execute(
                            settingsPreferences.getString("User", "0"),
                            lastLocation.getLatitude() + "",
                            lastLocation.getLongitude() + "",
                            distance,
                            settingsPreferences.getString("CITY_ID", ""));
                else
                    new GpsAddressTask(this, settingsPreferences).execute(
                            settingsPreferences.getString("User", "0"),
                            "",
                            "",
                            distance,
                            settingsPreferences.getString("CITY_ID", ""));
            }
        } else {
            locationHelper.stopListening();
        }
    }

    @Override
    public void onPermissionDenied() {
        requestLocationPermission();
    }

    @Override
    protected void onLocationPermissionGranted() {
        super.onLocationPermissionGranted();
        locationHelper.startListening();
    }

    @Override
    protected void onLocationPermissionDenied() {
        super.onLocationPermissionDenied();
        // Calling onLocationUpdated with no fix still finishes a pending search, so the user is
        // not left waiting for the timeout.
        onLocationUpdated();
    }

    /**
     * Shows the selected city's name and flag, reloads its address structure
     * and requests the saved address list.
     *
     * @param silent when false, a toast tells the user the location changed
     */
    private void loadCityData(boolean silent) {
        // Removing the form's fields makes onAnimationEnd rebuild them from the new city's address
        // structure the next time the form opens.
        findViewById(R.id.layout_appear_new_address).setVisibility(View.INVISIBLE);
        ((LinearLayout) findViewById(R.id.layout_input_new_address)).removeAllViews();
        findViewById(R.id.progress_load_new_address).setVisibility(View.VISIBLE);

        try {
            Logger.debug("LOG DELIVERY", "paramsCity: " + ((ClickDeliveryApplication) this
                    .getApplicationContext()).getCitiesByCountry().get(
                    settingsPreferences.getString("COUNTRY_ID", "")).toString());
            // A non-numeric CITY_ID throws NumberFormatException here, which is caught below and
            // shows the city-loading error.
            Logger.debug("LOG DELIVERY", "paramsCity: " + Integer.valueOf(settingsPreferences.getString("CITY_ID", "")));

            String country = getCountryName();
            String city = getCityName();

            int countryFlag = ((ClickDeliveryApplication) this
                    .getApplicationContext())
                    .getCountries()
                    .get(Integer.valueOf(
                            settingsPreferences.getString("COUNTRY_ID", ""))
                            .intValue()).getInt("resIdFlag");

            settingsPreferences.edit().putString("CITY_NAME", city).commit();

            configJson = new JSONObject(settingsPreferences.getString("JSON_INIT_CONFIG_CITY", ""));
            Logger.debug("LOG DELIVERY", "paramsCity: " + configJson.toString());
            addressStructure = configJson.getJSONArray("estructura_direccion");

            ((ImageView) findViewById(R.id.img_flag_home))
                    .setImageResource(countryFlag);
            ((TextView) findViewById(R.id.txt_city_home)).setText(city + ", ");
            ((TextView) findViewById(R.id.txt_country_home)).setText(country);

            String toastMessage = getResources().getString(R.string.msg_loc_changed_to) + " " + city + " " + country;

            distance = "";
            // Requests the saved addresses with the last fix when there is one; otherwise the
            // latitude and longitude are sent empty, and distance is always empty here.
            if (lastLocation != null)
                new GpsAddressTask(this, settingsPreferences).execute(
                        settingsPreferences.getString("User", "0"),
                        lastLocation.getLatitude() + "",
                        lastLocation.getLongitude() + "",
                        distance,
                        settingsPreferences.getString("CITY_ID", ""));
            else
                new GpsAddressTask(this, settingsPreferences).execute(
                        settingsPreferences.getString("User", "0"),
                        "",
                        "",
                        distance,
                        settingsPreferences.getString("CITY_ID", ""));

            if (!silent) {
                Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();

            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.msg_error_loading_city,
                    Toast.LENGTH_LONG).show();
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.msg_error_loading_city,
                    Toast.LENGTH_LONG).show();
        } catch (Exception e) { // city data in the application context could not be read; reload it
            Logger.warn("Loading home", "Exception catch in Read AppContext data, retry running get initialdatatask");

            new AddressLookupTask(this).execute(settingsPreferences.getString("LATEST_GPS_USED", ""));
            // Consumed by handleAppLoad, which then saves the initial data and calls loadCityData
            // again.
            needsReload = true;
        }
    }

    /**
     * Any failure, including a list that has not loaded yet, is printed and ignored.
     */
    public void removeSavedAddress(String address) {
        try {
            Logger.debug("LOG DELIVERY", "removing address: " + address);
            addressAdapter.removeAddress(address);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The status is not checked. When the default city id differs from CITY_ID (ignoring case),
     * the new config, city and country are stored and the city reloads with a toast. After that,
     * either the pending reload runs or the restaurant list opens for the current location.
     */
    private void handleAppLoad(JSONObject countryCityPair, int status) {

        try {
            JSONObject defaultCity = countryCityPair.getJSONObject("data").getJSONObject("default");

            if (!defaultCity.getString("id").equalsIgnoreCase(settingsPreferences.getString("CITY_ID", ""))) {
                Logger.debug("LOG DELIVERY", "Different City, reload data for new location");

                String countryId = countryCityPair.getJSONObject("data").getJSONObject("default").getString("pais_id");
                settingsPreferences.edit().putString("domain", defaultCity.getString("domain")).commit();
                settingsPreferences.edit().putString("JSON_INIT_CONFIG_CITY", countryCityPair.getJSONObject("data")
                        .getJSONObject("default").toString())
                        .putString("CITY_ID", countryCityPair.getJSONObject("data").getJSONObject("default").getString("id"))
                        .putString("COUNTRY_ID", countryId).commit();
                loadCityData(false);
            } else {
                Logger.debug("LOG DELIVERY", "Same city we're cool now :)");
            }

            if (needsReload) {
                loadInitialConfig(countryCityPair);
                loadCityData(true);
                needsReload = false;
            } else {
                openRestaurantsForCurrentLocation();
            }

        } catch (JSONException e) {
            Toast.makeText(this, R.string.msg_no_location_avaliable,
                    Toast.LENGTH_LONG).show();
            e.printStackTrace();
        } catch (Exception e) {
            // Failures other than JSON errors send the user to the change-location screen as well
            // as showing the toast.
            openChangeLocation();
            Toast.makeText(this, R.string.msg_no_location_avaliable,
                    Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }

    }

    @Override
    public void onBackPressed() {
        // On the form page, back returns to the address list instead of closing the activity.
        if (viewFlipper.getDisplayedChild() == 1)
            showPreviousPage();
        else {
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Method names are matched ignoring case, and unknown ones are dropped. Each cast must match
     * the type the task delivers, or a ClassCastException is thrown.
     */
    @Override
    public void onDataChanged(Object result, String method, int status) {

        if (method.equalsIgnoreCase("OPERATION_GET_SAVED_ADDRESS_LIST")) {
            handleSavedAddressList((JSONObject) result, status);
        } else if (method.equalsIgnoreCase("OPERATION_GET_SAVED_ADDRESS_LIST_NEARBY")) {
            handleNearbyAddressList(result, status);
        } else if (method.equalsIgnoreCase("http://maps.googleapis.com/maps/api/geocode/json")) {
            handleGeocodeResult(result, status);
        } else if (method.equalsIgnoreCase("get_ultimos_pedidos")) {
            handleLastOrders((JSONArray) result, status);
        } else if (method.equalsIgnoreCase("cargar_app")) {
            handleAppLoad((JSONObject) result, status);
        } else if (method.equalsIgnoreCase("validar_cobertura_app_factory")) {
            handleRestaurantCoverage((JSONObject) result, status);
        } else if (method.equalsIgnoreCase("get_version")) {
            handleVersionCheck((JSONObject) result, status, false);
        } else if (method.equalsIgnoreCase("historial_pagos")) {
            handlePaymentHistory(result, status);
        } else if (method.equalsIgnoreCase("get_brandings")) {
            storeConfig((JSONObject) result, status);

        }
    }

    @Override
    protected void storeConfig(JSONObject result, int status) {
        super.storeConfig(result, status);
        // Runs after the base class has stored the branding, so the banner can use the
        // "home_usuario" image, with banner_login as the fallback.
        loadBrandingImage(bannerImage, R.drawable.banner_login, "home_usuario", false);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // Position 0 is the header. While the list is in selectable mode, a tap only leaves that
        // mode. Otherwise the arrow's Boolean tag decides: false hides that row's delete control,
        // true opens restaurants for the address.
        if (position > 0) {
            if (addressAdapter.isSelectable()) {
                toggleAddressList();
            } else {
                if (!(Boolean) view.findViewById(R.id.img_arrow_address_list).getTag()) {
                    addressAdapter.hideDeleteOf(view);
                } else {
                    openRestaurantsFromAddress(position);
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request codes: 2 is the map picker, 10 the restaurant list (logged only) and 6 change
        // location. A result code of 17 from any child reopens the restaurant list with the stored
        // "gps" preference.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 2:
                    try {

                        JSONObject jsonAddress = new JSONObject(
                                data.getStringExtra("map_result_search"));
                        openRestaurantsFromMapResult(jsonAddress);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;

                case 10:
                    Logger.debug("LOG DELIVERY", "from home activityresult");
                    break;

                case 6:
                    loadConfig();
                    findViewById(R.id.progress_bar_home_list).setVisibility(View.VISIBLE);
                    findViewById(R.id.list_address_home).setVisibility(View.INVISIBLE);
                    loadCityData(false);

                    break;
            }
        } else if (resultCode == 17) {
            String locationString = settingsPreferences.getString("gps", "");
            Intent i = new Intent(this, RestaurantsListActivity.class);
            i.putExtra("gps", locationString);
            settingsPreferences.edit().putBoolean("NEW_ADDRESS", true).commit();
            startActivityForResult(i, 10);
        }
    }

    @Override
    public void onConfirmTag(String tag) {
        if (tag.compareTo("logout") == 0) {
            // Runs before the preferences are cleared, because it reads CITY_NAME and COUNTRY_ID
            // from them.
            sendAdjustEvent();
            AppConfig.clear();
            settingsPreferences.edit().clear().commit();

            SharedPreferences gcmPreferences = getSharedPreferences("push_settings", MODE_PRIVATE);
            gcmPreferences.edit().clear().commit();
            // Written back after the clear, so the next launch sees PREFERENCE_FIRST_RUN as false
            // instead of missing.
            settingsPreferences.edit().putBoolean("PREFERENCE_FIRST_RUN", false).commit();
            LoginManager.getInstance().logOut();
            try {
                // An IOException from unregistering is only printed; logout continues to the
                // splash screen.
                GoogleCloudMessaging.getInstance(this.getApplicationContext()).unregister();
            } catch (IOException e) {
                e.printStackTrace();
            }
            Intent intent = new Intent(this, SplashScreenActivity.class);
            startActivityForResult(intent, 5);
            finish();
        } else if (tag.compareTo("showCriticalMsg") == 0) {
            openUrl(updateUrl);
            finish();
        }
    }

    /**
     * Returns false when any step throws, for example a non-numeric COUNTRY_ID or a missing
     * country entry.
     */
    private boolean sendAdjustEvent() {
        GtmTracker.sendLogout(this);

        boolean trackingCorrect = true;
        try {
            String cityName = settingsPreferences.getString("CITY_NAME", "");
            JSONObject json = ((ClickDeliveryApplication) this.getApplicationContext()).
                    getCountries().get(
                    Integer.valueOf(settingsPreferences.getString("COUNTRY_ID", "")).intValue());
            AdjustTracker.trackAppEvent(HomeActivity.this, "YOUR_ADJUST_EVENT_TOKEN",
                    json.getString("nombre"),
                    cityName,
                    gpsCoordinates);
        } catch (Exception e) {
            Logger.error("LOG DELIVERY", "Adjust error: " + e.getMessage());
            e.getStackTrace();
            trackingCorrect = false;
        }

        return trackingCorrect;
    }

    @Override
    public void onCancelTag(String tag) {

    }

    @Override
    public void onNeutralTag(String tag) {

    }

    @Override
    public void onAddressItemSelected(AdapterView<?> parent, View view,
                                      int position, long id) {

        Logger.debug("LOG DELIVERY", "onItemClickNearbyAddressButton " + position);
        Intent i = new Intent(HomeActivity.this, RestaurantsListActivity.class);

        try {
            // Reads the tapped nearby address through nearbyAdapter, not addressAdapter, so
            // positions refer to the dialog's list.
            settingsPreferences.edit()
                    .putString("DELIVERY_ADDRESS",
                            nearbyAdapter.getAddressAt(position).toString())
                    .putBoolean("NEW_ADDRESS", false).commit();

            i.putExtra("gps",
                    nearbyAdapter.getAddressAt(position).getString("gps"));
            i.putExtra("address", nearbyAdapter.getAddressAt(position).getString("direccion"));
            settingsPreferences.edit().putString("PLAIN_ADDRESS",
                    nearbyAdapter.getAddressAt(position).optString("direccion", "") + ", " + settingsPreferences.getString("CITY_NAME", "")).commit();
            startActivityForResult(i, 10);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so in-app messages attach only while the
        // activity is in the foreground.
        AppboyInAppMessageManager.getInstance().unregisterInAppMessageManager(this);
    }

    @Override
    public void onStart() {
        super.onStart();

        // When openSession returns true, the refresh flag is set, and onResume then requests an
        // in-app message refresh once and clears the flag.
        if (Appboy.getInstance(this).openSession(this)) {
            setRefreshData(true);
        }
    }


    @Override
    public void onResume() {
        super.onResume();


        // Starts a LocationTask only when none is pending; handleLastOrders clears the field when
        // its result arrives.
        if (lastOrdersTask == null) {
            lastOrdersTask = new LocationTask(settingsPreferences, this);
            lastOrdersTask.execute();
        }

        AppboyInAppMessageManager.getInstance().registerInAppMessageManager(this);
        if (getRefreshData()) {
            Logger.debug("LOG DELIVERY", "entry???");
            Appboy.getInstance(this).requestInAppMessageRefresh();
            setRefreshData(false);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Closes the session that onStart opened.
        Appboy.getInstance(this).closeSession(this);
    }

    @Override
    protected ScreenName getScreenName() {
        return ScreenName.home;
    }

    @Override
    public void onOrderItemSelected(AdapterView<?> parent, View view, int position, long id, JSONObject order) {
        Intent voucher = new Intent(this, VoucherPayOnline.class);
        // Only orders with estado "PAGADA" (any case) open the voucher, with uuid and
        // comprobante_pago defaulting to empty; any other state shows the payment-not-available
        // dialog.
        if (order.optString("estado").equalsIgnoreCase("PAGADA")) {
            try {
                voucher.putExtra("uuid", order.optString("uuid", ""));
                voucher.putExtra("comprobante_pago", order.
                        optString("comprobante_pago", ""));
                startActivity(voucher);

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {

            AlertMessageDialog errorNoAvailable = new AlertMessageDialog();
            errorNoAvailable.setDeliveryActivity(this);
            errorNoAvailable.setMessageText(getString(R.string.payment_not_available));
            errorNoAvailable.setConfirmText(R.string.but_acept);
            errorNoAvailable.show(getSupportFragmentManager(), "error");

        }
    }
}
