/*
 * Shows the screen reached from a deep link or push: a promo, a product, or one restaurant, and
 * lets the user pick a delivery address to check coverage against. onCreate reads the intent
 * extras and builds either a promo or product card from the "RESPONSE_COVERAGE" array, or a
 * restaurant card from the same extra parsed as an object, then loads saved addresses for
 * signed-in users. Every address path (saved item, chooser dialog, current location, map result,
 * typed search) ends in checkCoverage, which starts GetPromosTask or CoverageCheckTask. Results
 * come back through onDataChanged, which dispatches on the operation name. The flags fromPromo,
 * coverageChecked and fromRestaurantCoverage, together with restaurantData, decide whether a
 * result opens MenuRestaurantActivity, shows NoCoveragePromoDialog or finishes.
 */
package com.mivirel.android.domiciliosbogota.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.mivirel.android.domiciliosbogota.adapter.AddressAdapter;
import com.mivirel.android.domiciliosbogota.screen.ScreenName;
import com.mivirel.android.domiciliosbogota.model.AppConfig;
import com.mivirel.android.domiciliosbogota.tasks.CoverageCheckTask;
import com.mivirel.android.domiciliosbogota.tasks.GetPromosTask;
import com.mivirel.android.domiciliosbogota.tasks.GpsAddressTask;
import com.mivirel.android.domiciliosbogota.tasks.RestaurantInfoTask;
import com.mivirel.android.domiciliosbogota.ui.dialogs.NoCoveragePromoDialog;
import com.mivirel.android.domiciliosbogota.util.DeliveryFeeUtils;
import com.mivirel.android.domiciliosbogota.util.DeliveryUtils;
import com.mivirel.android.domiciliosbogota.util.Logger;
import com.mivirel.android.domiciliosbogota.util.NetworkUtils;
import com.mivirel.android.peru.R;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.squareup.picasso.Picasso;

import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements four listener interfaces so that view clicks, dialog buttons, animation ends and list
 * item taps all route back into this activity. Background tasks report back through the overridden
 * onDataChanged.
 */
public class DeepLinkOrPushResultActivity extends CheckoutBaseActivity
        implements DialogInterface.OnClickListener, View.OnClickListener, Animation.AnimationListener,
        AdapterView.OnItemClickListener {
    /**
     * Carries headerView as a non-selectable header and stays hidden until an adapter is set,
     * either an empty one for guests or the saved-address adapter.
     */
    public ListView listView;
    RelativeLayout headerView;
    /**
     * "lat,lng" text from the GPS_LOCATION extra, or "" when absent. It is forwarded to the
     * restaurant list and menu screens and is the point that checkCoverageForCurrentGps and the
     * chooser dialog check.
     */
    String gpsLocation;
    /**
     * Reassigned by every showClosedDialog and showNoPromoOrLocate(false) call; changeAddress
     * dismisses whichever instance was created last.
     */
    NoCoveragePromoDialog noCoverageDialog;
    Animation slideInRight;
    Animation slideOutLeft;
    Animation slideInLeft;
    Animation slideOutRight;
    Animation fadeInPromo, fadeOutPromo, fadeInProduct, fadeOutProduct;
    Animation fadeOutNewAddress, fadeInNewAddress;

    /**
     * The "data" object of a coverage or establishment response, holding an "Establecimiento"
     * object. While it is null, checkCoverage takes the restaurant id from the intent and
     * changeAddress fetches the restaurant info.
     */
    JSONObject restaurantData;

    /**
     * The "estructura_direccion" array from the city init config; onAnimationEnd turns it into the
     * input fields of the new-address page.
     */
    JSONArray addressStructure;
    /**
     * Holds two pages added in initViews: index 0 is the address list and index 1 is the
     * new-address form.
     */
    ViewFlipper addressFlipper;
    /**
     * Backs the chooser built in showAddressChooserDialog; its click listener reads the chosen
     * address from here by position.
     */
    private AddressAdapter addressListAdapter;
    Animation flipInInputAddress;
    Animation flipOutInputAddress;
    /**
     * Set only by showSavedAddresses; onAddressSelected reads the tapped address from it.
     */
    AddressAdapter savedAddressAdapter;

    JSONArray emptyArray = new JSONArray();
    Animation fadeOutSearch;
    JSONObject initConfig;
    /**
     * After onCreate this always has at least two elements, with [0] as latitude text and [1] as
     * longitude text, or both "" when there is no point.
     */
    String[] gpsCoordinates;
    /**
     * Read from the "cobertura" extra in promo or product mode. When true, the promo flows open
     * the restaurant menu directly instead of running a coverage check.
     */
    boolean fromRestaurantCoverage = false;
    /**
     * Restaurant mode only; parsed by setupRestaurantHeader, and its "en_cobertura" flag picks
     * between the restaurant card and the no-coverage dialog.
     */
    JSONObject coverageResponse;
    /**
     * In promo or product mode this is the RESPONSE_COVERAGE array, whose first element supplies
     * the promo name and image. A successful promo search replaces it.
     */
    JSONArray coverageArray;
    String itemId;
    /**
     * Captured once in onCreate; showPromoView and openRestaurantMenu read from it later.
     */
    private Bundle extras;
    /**
     * Starts from the FROM_PROMO extra. showNoPromoOrLocate(true) clears it, so every later
     * checkCoverage call takes the CoverageCheckTask branch instead of the promo search.
     */
    private boolean fromPromo;
    private boolean fromProduct;

    private boolean restaurantClosed = false;

    /**
     * True only between showNoPromoOrLocate(true) and the next showNoPromoOrLocate(false). While
     * set, handleCoverageResult refreshes the header and shows the no-promo dialog instead of
     * opening the menu.
     */
    private boolean coverageChecked = false;

    /**
     * From the "direct" extra. In promo mode, handlePromoOrProduct skips the promo image and
     * either opens the menu or shows the no-promo dialog.
     */
    private boolean directOpen = false;

    /**
     * The saved address last tapped in the list. It is written to DELIVERY_ADDRESS when the menu
     * is opened with the establishment.
     */
    private JSONObject selectedAddress;
    /**
     * Text forwarded to the closed or no-coverage dialog. handleCoverageResult clears it and may
     * refill it from the response "msg".
     */
    String msg;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deeplinkorpush_result);
        // getExtras returns null when the intent carries no extras; the flags then keep their
        // false defaults and gpsLocation stays null.
        extras = getIntent().getExtras();
        if (extras != null) {
            msg = extras.getString("msg", "");
            fromPromo = extras.getBoolean("FROM_PROMO", false);
            fromProduct = extras.getBoolean("FROM_PRODUCT", false);
            gpsLocation = extras.getString("GPS_LOCATION", "");
            directOpen = extras.getBoolean("direct",false);
        }
        // Must run before any branch below, because they use headerView, listView and
        // addressFlipper.
        initViews();
        try {
            // Picks one of three modes: promo, product, or restaurant when neither flag is set.
            // Only the promo mode continues into handlePromoOrProduct.
            if (fromPromo) {
               showPromoView(getLayoutInflater().inflate(R.layout.view_promo_activity, null), getResources().getString(R.string.text_ask_to_promo),
                             getIntent().getStringExtra("promo_id"));
               this.handlePromoOrProduct ();

            } else if (fromProduct) {
                // Product mode only builds the card and stores the ids; it starts no coverage
                // check here.
                showPromoView (getLayoutInflater ().inflate (R.layout.view_promo_activity, null), getResources ().getString (R.string.text_ask_to_product), getIntent ().getStringExtra("product_id"));

            } else {
                // Parses coverageResponse, which the next line needs, and makes sure the
                // restaurant header exists.
                setupRestaurantHeader();
                // In coverage: show the restaurant card and, if the restaurant is not open, the
                // closed dialog with its "abre_en" text. Out of coverage: hide the content and
                // show the no-coverage dialog.
                if (coverageResponse.getBoolean("en_cobertura")) {
                    restaurantData = coverageResponse.getJSONObject("data");
                    showRestaurantInfo(restaurantData.getJSONObject("Establecimiento"));

                    if (!(restaurantData.getJSONObject("Establecimiento").getBoolean("abierto"))) {
                        // Marks the screen as closed so openRestaurantsList finishes this activity
                        // before it opens the restaurant list.
                        restaurantClosed = true;
                        showClosedDialog(true, restaurantData.getJSONObject("Establecimiento").getString("abre_en"));
                    }
                } else {
                    // INVISIBLE keeps the layout's space while the dialog covers the screen.
                    findViewById(R.id.layout_deeplink_or_push).setVisibility(View.INVISIBLE);
                    showClosedDialog(false, "");
                }
            }

            // Any parse failure here or above lands in the JSONException handler below, which
            // treats the screen as having no promo or a closed restaurant.
            initConfig =
                    JSONObjectInstrumentation.init(settingsPreferences.getString("JSON_INIT_CONFIG_CITY", ""));
            addressStructure = initConfig.getJSONArray("estructura_direccion");
            // GPS_LOCATION is expected as "lat,lng". For "4.6,-74.08", index 0 is "4.6" and index
            // 1 is "-74.08". A value with no comma has no usable point, so both become "", which
            // GpsAddressTask takes as no fix.
            gpsCoordinates = gpsLocation.split(",");
            if (gpsCoordinates.length < 2) {
                gpsCoordinates = new String[] {"", ""};
            }
            // Listeners are attached only after the header and the flipper pages exist from
            // initViews.
            headerView.findViewById(R.id.button_current_loc).setOnClickListener(this);
            headerView.findViewById(R.id.layout_access_other_address).setOnClickListener(this);
            findViewById(R.id.layout_button_search_restaurant).setOnClickListener(this);
            listView.setOnItemClickListener(this);

            // Guests, or users whose stored id is the default "0", get no saved-address lookup.
            // The list is shown with an empty adapter so that the header, which holds the location
            // buttons, is still visible.
            if (settingsPreferences.getBoolean("IS_GUEST", true) || settingsPreferences.getString("User", "0").equals("0")) {
                Logger.debug("iarl", "bogota.multi is guest no");
                headerView.findViewById(R.id.layout_location_string).setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                listView.setAdapter(new ArrayAdapter<String>(this, R.layout.item_build_text_view, Collections.EMPTY_LIST));
            } else {
                Logger.debug("iarl", "bogota.multi is guest " + settingsPreferences.getString("User", "0"));
                // Signed-in users: look up addresses with the user id, the latitude and longitude
                // text, an empty fourth argument and the city id. The answer arrives through
                // onDataChanged.
                GpsAddressTask task = new GpsAddressTask(this, settingsPreferences);
                String[] params = {settingsPreferences.getString("User", "0"),
                                   "" + gpsCoordinates[0], "" + gpsCoordinates[1],
                                   "",
                                   settingsPreferences.getString("CITY_ID", "")};
                // Tasks that are AsyncTask instances are started through
                // AsyncTaskInstrumentation.execute and any other task through its own execute. The
                // same pattern recurs for every task in this class.
                if(!(task instanceof AsyncTask)){
                    task.execute(params);
                }else{
                    AsyncTaskInstrumentation.execute(task, params);
                }

            }
        } catch (JSONException e) {
            // On a promo parse failure, fall back to a coverage check at the launch GPS point.
            // Otherwise mark the restaurant closed and show the closed dialog with no opening
            // time.
            e.printStackTrace();
            if (fromPromo) {
                showNoPromoOrLocate(true);
            } else {
                restaurantClosed = true;

                showClosedDialog(true, "");
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected ScreenName getScreenName() {
        return ScreenName.deep_link;
    }

    /**
     * Loads every animation, builds the two flipper pages and attaches the list header. onCreate
     * depends on all of these being set.
     */
    private void initViews() {
        slideOutLeft = AnimationUtils.loadAnimation(this, R.anim.slide_out_left);
        slideInRight = AnimationUtils.loadAnimation(this, R.anim.slide_in_right);
        slideInLeft = AnimationUtils.loadAnimation(this, R.anim.slide_in_left);
        slideOutRight = AnimationUtils.loadAnimation(this, R.anim.slide_out_right);
        addressFlipper = (ViewFlipper)findViewById(R.id.flipper_deeplink);
        // The order of these two addView calls fixes the page indexes that searchNewAddress,
        // onAnimationEnd and onBackPressed use: 0 is the list and 1 is the form.
        addressFlipper.addView(getLayoutInflater().inflate(R.layout.view_list_address_deeplink, null));
        addressFlipper.addView(getLayoutInflater().inflate(R.layout.view_add_new_address, null));

        fadeInPromo = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
        fadeOutPromo = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
        fadeInProduct = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
        fadeOutProduct = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);

        fadeInNewAddress = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
        fadeOutNewAddress = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
        // Each fade gets this activity as listener so that onAnimationEnd can chain them, for
        // example fade-out of the spinner followed by building the form and fading it in.
        fadeOutNewAddress.setAnimationListener(this);
        fadeInPromo.setAnimationListener(this);
        fadeOutPromo.setAnimationListener(this);
        fadeInProduct.setAnimationListener(this);
        fadeOutProduct.setAnimationListener(this);
        fadeInNewAddress.setAnimationListener(this);
        headerView = (RelativeLayout)getLayoutInflater().inflate(R.layout.header_deeplinkorpush, null);
        listView = (ListView)findViewById(R.id.list_data_deeplinkpush);
        // The header is added before any adapter is set, and false makes it non-selectable.
        listView.addHeaderView(headerView,null,false);
        listView.setVisibility(View.GONE);


        flipOutInputAddress = AnimationUtils.loadAnimation(this, R.anim.flip_out_input_address);
        flipOutInputAddress.setAnimationListener(this);
        fadeOutSearch = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
        fadeOutSearch.setAnimationListener(this);
        flipInInputAddress= AnimationUtils.loadAnimation(this,R.anim.flip_in_input_address);
        flipInInputAddress.setAnimationListener(this);
    }

    /**
     * Adds the promo or product card and stores the item id. A RESPONSE_COVERAGE value that is not
     * a JSON array throws here, which sends onCreate to its catch block.
     */
    private void showPromoView(View promoView, String askText, String idPromoProduct) throws JSONException {
        ((LinearLayout)findViewById(R.id.layout_data_push_deeplink)).addView(promoView);
        ((TextView)findViewById(R.id.text_ask_to)).setText(askText);
        coverageArray = new JSONArray(extras.getString("RESPONSE_COVERAGE"));
        itemId = idPromoProduct;
        fromRestaurantCoverage = extras.getBoolean("cobertura", false);
    }

    private void setupRestaurantHeader() throws JSONException {
        // Also called from handleCoverageResult after it has written a new payload into the
        // intent extra. That is how the header is refreshed from fresh data.
        coverageResponse = JSONObjectInstrumentation.init(getIntent().getStringExtra("RESPONSE_COVERAGE"));
        // Inflates the restaurant header only once; on a refresh from handleCoverageResult the
        // existing views are reused.
        if (findViewById(R.id.restaurant_info) == null) {
            ((LinearLayout)findViewById(R.id.layout_data_push_deeplink)).addView(getLayoutInflater().inflate(R.layout.header_restaurant_menu,
                                                                                                             null));
        }
        ((TextView)findViewById(R.id.text_ask_to)).setText(getResources().getText(R.string.text_ask_to_restaurant));
        findViewById(R.id.restaurant_info).setOnClickListener(this);
    }

    private void handlePromoOrProduct() throws JSONException {

        // Direct opens skip the promo image. If the launch already confirmed restaurant coverage,
        // the menu opens and this screen closes. Otherwise the no-promo dialog is shown.
        if (directOpen) {
            if (!fromRestaurantCoverage) {
                findViewById (R.id.layout_deeplink_or_push).setVisibility (View.INVISIBLE);
                ((LinearLayout) findViewById (R.id.layout_data_push_deeplink)).addView (getLayoutInflater ().inflate (R.layout.header_restaurant_menu, null));

                showNoPromoOrLocate (false);
            } else {
                openRestaurantMenu ();
                // openRestaurantMenu already calls finish, so this second call changes nothing
                // further.
                finish();
            }
        } else {
            // Uses only the first element of the array. An empty array throws JSONException, and
            // onCreate then falls back to showNoPromoOrLocate(true).
            String pathImage = coverageArray.getJSONObject (0).getString ("imagen_path");
            showPromoImage (coverageArray.getJSONObject (0).getString ("nombre"), pathImage);
        }
    }

    /**
     * Shows the promo name and loads its image with Picasso, with a placeholder both while loading
     * and on error. Unless coverage was already confirmed, it then starts a coverage check right
     * away.
     */
    private void showPromoImage(String promoName, String pathImage) {
        ImageView imagePromoOrProduct = (ImageView)findViewById(R.id.image_view_promo_or_product);
        ((TextView)findViewById(R.id.text_promo_desc)).setText(promoName);
        Picasso.with(this).load(pathImage).placeholder(R.drawable.promo_placeholder).error(R.drawable.promo_placeholder).into(imagePromoOrProduct);
        if (!fromRestaurantCoverage) {
            showNoPromoOrLocate(true);
        }
    }

    /**
     * Fills the restaurant card from an "Establecimiento" object: payment icons, delivery fee,
     * name, time, minimum order, rating and logo. A numeric field that is not a number throws
     * NumberFormatException to the caller.
     */
    private void showRestaurantInfo(JSONObject establecimiento) throws NumberFormatException, JSONException {
        findViewById(R.id.restaurant_info).setBackgroundColor(getResources().getColor(R.color.bkg_bottom_all));
        JSONObject currencyData;
        try {
            // Currency settings come from the city init config. If the config cannot be read, an
            // empty object is passed to formatMoney instead.
            JSONObject initConfig =
                    JSONObjectInstrumentation.init(settingsPreferences.getString("JSON_INIT_CONFIG_CITY", ""));
            currencyData = initConfig.getJSONObject("Currency");
        } catch (JSONException e) {
            currencyData = new JSONObject();
            e.printStackTrace();
        }
        // Substring checks on the payment text; for example "Bono, Efectivo" reveals the voucher
        // and cash icons. Icons are only made visible here and are never hidden again.
        if (establecimiento.getString("metodos_de_pago").contains("Bono")) {
            findViewById(R.id.img_bono).setVisibility(View.VISIBLE);
        }
        if (establecimiento.getString("metodos_de_pago").contains("Tarjeta")) {
            findViewById(R.id.img_tarjeta).setVisibility(View.VISIBLE);
        }
        if (establecimiento.getString("metodos_de_pago").contains("Efectivo")) {
            findViewById(R.id.img_plata).setVisibility(View.VISIBLE);
        }
        // An empty "funcion_domicilio" means a flat fee: "tarifa_domicilio" is parsed, so "3500"
        // becomes 3500.0, and an empty fee shows 0. A non-empty function is evaluated by
        // DeliveryFeeUtils with 0 as its first argument.
        if (establecimiento.getString("funcion_domicilio").isEmpty()) {
            if (establecimiento.getString("tarifa_domicilio").isEmpty()) {
                ((TextView)findViewById(R.id.lab_costo_domicilio))
                        .setText(DeliveryUtils.formatMoney(Double.parseDouble("0"), currencyData));
            } else {
                ((TextView)findViewById(R.id.lab_costo_domicilio)).setText(DeliveryUtils.formatMoney(
                        Double.parseDouble(establecimiento.getString("tarifa_domicilio")), currencyData));
            }
        } else {
            ((TextView)findViewById(R.id.lab_costo_domicilio)).setText(DeliveryUtils.formatMoney(
                    DeliveryFeeUtils.evaluate(0, establecimiento.getString("funcion_domicilio")),
                    currencyData));
        }
        ((TextView)findViewById(R.id.lab_name)).setText(establecimiento.getString("nombre"));
        ((TextView)findViewById(R.id.lab_tiempo_entrega))
                .setText(establecimiento.getString("tiempo_domicilio") + " min aprox");
        // Same rule for the minimum order: an empty "pedido_minimo" shows 0, and any other value
        // must parse as a double.
        if (establecimiento.getString("pedido_minimo").isEmpty()) {
            ((TextView)findViewById(R.id.lab_pedido_minimo)).setText(DeliveryUtils.formatMoney(0, currencyData));
        } else {
            ((TextView)findViewById(R.id.lab_pedido_minimo))
                    .setText(DeliveryUtils.formatMoney(Double.parseDouble(establecimiento.getString("pedido_minimo")),
                                                       currencyData));
        }
        // Tapping the card opens the menu with the loaded establishment.
        findViewById(R.id.restaurant_info).setOnClickListener(this);

        ((RatingBar)findViewById(R.id.rating)).setRating((float)establecimiento.getInt("rating"));
        // The logo uses placeholder2 both while loading and when the load fails.
        Picasso.with(this).load(establecimiento.getString("logo_path")).placeholder(R.drawable.placeholder2).error(R.drawable.placeholder2)
         .into((ImageView)findViewById(R.id.img_logo));
    }

    /**
     * true: hide the content, set coverageChecked and clear fromPromo, then check coverage at the
     * launch GPS_LOCATION, which makes checkCoverage use CoverageCheckTask. false: show the
     * no-coverage dialog marked as a promo and clear coverageChecked.
     */
    private void showNoPromoOrLocate(boolean showLocate) {
        if (showLocate) {
            findViewById(R.id.layout_deeplink_or_push).setVisibility(View.GONE);
            coverageChecked = true;
            fromPromo = false;
            try {
                checkCoverage(getIntent().getStringExtra("GPS_LOCATION"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // When no restaurant data was loaded, the first child of the data layout is removed
            // before the dialog is shown.
            if (restaurantData == null) {
                ((LinearLayout)findViewById(R.id.layout_data_push_deeplink)).removeViewAt(0);
            }
            noCoverageDialog = new NoCoveragePromoDialog();
            Bundle bundle = new Bundle();
            noCoverageDialog.setCancelable(false);
            bundle.putBoolean("FROM_PROMO", true);
            noCoverageDialog.setArguments(bundle);
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(noCoverageDialog, "noPromoDialog");
            // The commit goes through DeliveryUtils.commitFragmentSafely instead of a direct
            // commit.
            DeliveryUtils.commitFragmentSafely(getSupportFragmentManager(), fragmentTransaction);
            coverageChecked = false;
        }
    }

    /**
     * isClosed picks the closed variant, and opensIn is passed as "abre_en" only in that case.
     */
    private void showClosedDialog(boolean isClosed, String opensIn) {
        noCoverageDialog = new NoCoveragePromoDialog();
        Bundle bundle = new Bundle();
        Logger.info("LOG DELIVERY", "deep link is closed " + isClosed +" msg "+msg);
        bundle.putBoolean("FROM_PROMO", fromPromo);
        // A KEY_IS_CLOSED extra on the launch intent takes precedence; isClosed is used only when
        // the extra is absent.
        bundle.putBoolean("KEY_IS_CLOSED", getIntent().getBooleanExtra("KEY_IS_CLOSED", isClosed));
        bundle.putString("msg", msg);
        if (isClosed) {
            bundle.putString("abre_en", opensIn);
        }
        noCoverageDialog.setCancelable(false);
        noCoverageDialog.setArguments(bundle);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(noCoverageDialog, "noRestaurantDialog");
        DeliveryUtils.commitFragmentSafely(getSupportFragmentManager(), fragmentTransaction);
    }

    /**
     * If no restaurant data is held yet, this fetches it with the restaurant id, user id,
     * gpsLocation, "0" and "". onEstablishmentInfoLoaded handles the reply. The latest dialog is
     * then dismissed, so noCoverageDialog must already exist.
     */
    public void changeAddress() {
        if (restaurantData == null) {
            RestaurantInfoTask task = new RestaurantInfoTask(this);
            String[] params = {getIntent().getStringExtra("restaurant_id"),
                               settingsPreferences.getString("User", "0"), gpsLocation, "0", ""};
            if(!(task instanceof AsyncTask)){
                task.execute(params);
            }else{
                AsyncTaskInstrumentation.execute(task, params);
            }

        }
        if (emptyArray != null && emptyArray.length() != 0) {
            listView.setSelection(0);
        }
        noCoverageDialog.dismiss();
    }

    /**
     * Passes gpsLocation both as an extra and in the "gps" preference. The fromPromo argument
     * limits the list to promotions.
     */
    public void openRestaurantsList(boolean fromPromo) {
        Intent intentToCoverage = new Intent(this, RestaurantsListActivity.class);
        intentToCoverage.putExtra("gps", gpsLocation);
        settingsPreferences.edit().putString("gps", gpsLocation).commit();
        Logger.info("LOG DELIVERY", "locationGPS from current loc: " + gpsLocation);
        if (fromPromo) {
            intentToCoverage.putExtra("ONLY_PROMOTIONS", true);
        }
        // finish only schedules the close, so startActivity below still runs; a closed restaurant
        // therefore replaces this screen instead of staying under the list.
        if (restaurantClosed) {
            finish();
        }
        startActivity(intentToCoverage);
    }

    /**
     * Closes this screen and restarts the app from SplashScreenActivity.
     */
    public void returnToSplash() {
        finish();
        startActivity(new Intent(this, SplashScreenActivity.class));
    }

    /**
     * Moves from the list to the form. The in-animation listener lets onAnimationEnd see
     * slideInRight finish and load the form fields.
     */
    private void showNextAddressPage() {
        addressFlipper.setInAnimation(slideInRight);
        addressFlipper.setOutAnimation(slideOutLeft);
        addressFlipper.getInAnimation().setAnimationListener(this);
        addressFlipper.showNext();
    }

    /**
     * Moves back from the form to the list, using the mirrored slide directions.
     */
    private void showPreviousAddressPage() {
        addressFlipper.setInAnimation(slideInLeft);
        addressFlipper.setOutAnimation(slideOutRight);
        addressFlipper.getInAnimation().setAnimationListener(this);
        addressFlipper.showPrevious();
    }

    /**
     * Routes the four clickable views: current location, the other-address page, the restaurant
     * card and the search button. Any other view is ignored.
     */
    @Override public void onClick(View clickedView) {
        switch (clickedView.getId()) {
            case R.id.button_current_loc:
            requestCurrentLocation();
            break;
            case R.id.layout_access_other_address:
            showNextAddressPage();
            break;
            case R.id.restaurant_info:
            openRestaurantMenuWithEstablishment();
            break;
            case R.id.layout_button_search_restaurant:
            searchNewAddress();
            break;
            default:
            break;
        }
    }

    /**
     * Runs the same address lookup as onCreate, but with "0.3" as the fourth argument, and shows a
     * locating spinner.
     */
    private void requestCurrentLocation() {
        progressDialog.setMessage(getString(R.string.text_locating));
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
        GpsAddressTask task = new GpsAddressTask(this, settingsPreferences);
        String[] params = {settingsPreferences.getString("User", "0"), "" + gpsCoordinates[0],
                           "" + gpsCoordinates[1], "0.3", settingsPreferences.getString("CITY_ID", "")};
        if(!(task instanceof AsyncTask)){
            task.execute(params);
        }else{
            AsyncTaskInstrumentation.execute(task, params);
        }

    }

    /**
     * Clears the stored plain address. It then shows the no-promo dialog, or opens the menu
     * directly when coverage was already confirmed.
     */
    private void onAddressCleared() {
        settingsPreferences.edit().remove("PLAIN_ADDRESS").commit();
        if (!fromRestaurantCoverage) {
            showNoPromoOrLocate(false);
        } else {
            openRestaurantMenu();
        }
    }

    /**
     * Opens the menu by restaurant id and closes this screen. The promo or product id is forwarded
     * only if its flag is still set; after showNoPromoOrLocate(true) has cleared fromPromo, no
     * promo id is sent.
     */
    private void openRestaurantMenu() {
        Intent intent = new Intent(this, MenuRestaurantActivity.class);
        intent.putExtra("restaurant_id", extras.getString("restaurant_id"));

        if (fromPromo) {
            intent.putExtra("promo_id", extras.getString("promo_id",""));
            intent.putExtra("FROM_PROMO", true);
        } else if (fromProduct) {
            intent.putExtra ("product_id", extras.getString ("product_id", ""));
            intent.putExtra ("FROM_PRODUCT", true);
        }
        intent.putExtra("gps", gpsLocation);
        startActivity(intent);
        finish();

    }

    /**
     * Sends the whole loaded "data" object under the "Establecimiento" key, with FROM_PROMO false.
     * Any tapped saved address is stored as DELIVERY_ADDRESS first. onActivityResult acts only on
     * request code 17.
     */
    private void openRestaurantMenuWithEstablishment() {
        Intent intent = new Intent(this, MenuRestaurantActivity.class);
        intent.putExtra("Establecimiento", restaurantData.toString());
        intent.putExtra("gps", gpsLocation);
        intent.putExtra("FROM_PROMO", false); //No va a tener una promo
        if (selectedAddress != null) {
            settingsPreferences.edit().putString("DELIVERY_ADDRESS", selectedAddress.toString()).apply();
        }
        startActivityForResult(intent, 13);
    }

    /**
     * Dismisses the spinner, then dispatches on the operation name, ignoring case. Each handler
     * casts data to the type that operation returns, and unknown operations are ignored.
     */
    @Override public void onDataChanged(Object data, String operation, int result) {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (operation.equalsIgnoreCase("OPERATION_GET_SAVED_ADDRESS_LIST")) {
            handleSavedAddresses(data, result);
        } else if (operation.equalsIgnoreCase("validar_cobertura")) {
            handleCoverageResult((JSONObject)data, result);
        } else if (operation.equalsIgnoreCase("OPERATION_GET_PROMOS_BY_GPS")) {
            handlePromoResponse((JSONArray)data, result);
        } else if (operation.equalsIgnoreCase("OPERATION_GET_SAVED_ADDRESS_LIST_NEARBY")) {
            handleAddressListResponse(data, result);
        } else if (operation.equalsIgnoreCase("get_establecimiento_info")) {
            onEstablishmentInfoLoaded((JSONObject)data, result);
        }
    }

    /**
     * Stores the fetched restaurant and shows it, making the content visible again after earlier
     * paths set it INVISIBLE.
     */
    private void onEstablishmentInfoLoaded(JSONObject data, int result) {
        try {
            restaurantData = data;
            showRestaurantInfo(restaurantData.getJSONObject("Establecimiento"));
            findViewById(R.id.layout_deeplink_or_push).setVisibility(View.VISIBLE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks the address as new before branching. Result 1 opens the chooser with the "data" array;
     * any other result clears the plain address through onAddressCleared.
     */
    private void handleAddressListResponse(Object data, int result) {
        settingsPreferences.edit().putBoolean("NEW_ADDRESS", true).commit();
        switch (result) {
            case 1:
                progressDialog.dismiss();
                try {
                    showAddressChooserDialog(((JSONObject)data).getJSONArray("data"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            default:
                onAddressCleared();
                break;
        }
    }

    /**
     * Builds a non-cancelable chooser. Tapping an address stores it as DELIVERY_ADDRESS with
     * NEW_ADDRESS false, then checks coverage at gpsLocation, not at the chosen address's own
     * point.
     */
    public void showAddressChooserDialog(JSONArray addresses) throws JSONException {
        addressListAdapter = new AddressAdapter(addresses, getLayoutInflater(), false, false, this);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setAdapter(addressListAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    settingsPreferences.edit()
                            .putString("DELIVERY_ADDRESS", addressListAdapter.getAddressAt(which).toString())
                            .putBoolean("NEW_ADDRESS", false)
                            .commit();
                    checkCoverage(gpsLocation);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        // One address gets the single-address title and two or more get the message title; an
        // empty array shows no title.
        if (addresses.length() == 1) {
            builder.setTitle(getString(R.string.pop_up_address_title));
        }
        if (addresses.length() > 1) {
            builder.setTitle(getString(R.string.pop_up_address_msg));
        }
        // Both buttons go to onClick(DialogInterface, int): positive re-checks coverage and
        // negative only closes.
        builder.setPositiveButton(getString(R.string.pop_up_positive_btn), this);
        builder.setNegativeButton(getString(R.string.pop_up_negative_btn), this);
        builder.create().show();
    }

    private void checkCoverageForCurrentGps() {
        try {
            checkCoverage(gpsLocation);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void dismissDialog(DialogInterface dialog) {
        dialog.dismiss();
    }

    /**
     * Handles only the chooser's buttons; address taps are handled by the listener given to
     * setAdapter.
     */
    @Override public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_NEGATIVE:
                dismissDialog(dialog);
                break;
            case DialogInterface.BUTTON_POSITIVE:
                checkCoverageForCurrentGps();
                break;
            default:
                break;
        }
    }

    /// respuesta lista de promociones ///
    private void handlePromoResponse(JSONArray data, int result) {
        try {

            // Result 1 is success: store the promos, then either run the coverage check or, when
            // coverage was already confirmed, go straight to the menu. Any other result shows an
            // error toast and closes the screen.
            switch (result) {
                case 1:
                    coverageArray = data;
                    if (!fromRestaurantCoverage) {
                        // showNoPromoOrLocate(true) clears fromPromo, so this follow-up check goes
                        // through CoverageCheckTask.
                        showNoPromoOrLocate(true);
                    } else {
                        if(progressDialog.isShowing())
                            progressDialog.dismiss();

                        openRestaurantMenu();

                    }
                    break;
                default:

                    Toast.makeText(this, R.string.msg_error_initial_loading, Toast.LENGTH_LONG).show();
                    this.finish(); //Si no le llegan promos, cierra la actividad

                    break;
            }
        } catch (Exception e) {

            e.printStackTrace();
        }
        // The spinner is dismissed whatever the result or exception was.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Clears msg, then branches on coverageChecked. If it is set, the promo flow refreshes its
     * header from this payload and ends with the no-promo dialog. If not, the result code decides:
     * 1 opens the menu or a dialog, 4 means no coverage, and anything else closes the screen.
     */
    private void handleCoverageResult(JSONObject data, int result) {
        Logger.info("LOG DELIVERY", "response onresultcheckcoveragerestaurant" + result);
        msg = "";
        if (coverageChecked) {
            // The payload is written back into the intent so that setupRestaurantHeader, which
            // reads RESPONSE_COVERAGE from the intent, parses this new response.
            getIntent().putExtra("RESPONSE_COVERAGE", data.toString());
            Logger.info("LOG DELIVERY", data.toString());
            Logger.info("LOG DELIVERY", getIntent().getStringExtra("RESPONSE_COVERAGE"));
            try {
                setupRestaurantHeader();
                restaurantData = data.getJSONObject("data");
                msg = data.optString("msg","");
                showRestaurantInfo(restaurantData.getJSONObject("Establecimiento"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            findViewById(R.id.layout_deeplink_or_push).setVisibility(View.INVISIBLE);
            // Runs even if parsing above failed. It also resets coverageChecked, so the next
            // result takes the normal branch.
            showNoPromoOrLocate(false);
        } else {
            switch (result) {
                case 1:
                    try {
                        // "SIN_COBERTURA" shows the no-coverage dialog. Otherwise an open
                        // restaurant goes straight to its menu and a closed one shows its
                        // "abre_en" text.
                        if (data.getString("response").equalsIgnoreCase("SIN_COBERTURA")) {
                            showClosedDialog(false, "");
                        } else {

                            restaurantData = data.getJSONObject("data");
                            if (restaurantData.getJSONObject("Establecimiento").getBoolean("abierto")) {
                               openRestaurantMenuWithEstablishment();
                            } else {
                                showClosedDialog(true,
                                                 restaurantData.getJSONObject("Establecimiento").getString("abre_en"));
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case 4:
                    showClosedDialog(false, "");
                    break;
                default:
                    Toast.makeText(this, R.string.msg_error_initial_loading, Toast.LENGTH_LONG).show();
                    this.finish();
                    break;
            }
        }
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
    /**
     * Marks the address as new. Only when validateGroup accepts the form fields for "buscar" is
     * the form handed to checkGPSAgain.
     */
    private void searchNewAddress() {
        settingsPreferences.edit().putBoolean("NEW_ADDRESS",true).commit();
        if (validateGroup((LinearLayout)(addressFlipper.getChildAt(1).findViewById(R.id.layout_input_new_address)),
                               "buscar")) {
            Logger.info("LOG DELIVERY", "check gps agaian deeplink");
            checkGPSAgain(addressFlipper.getChildAt(1).findViewById(R.id.layout_input_new_address));
        }
    }
    /**
     * Result 0 shows an error toast, results 1 and 2 both show the list, and any other result is
     * ignored.
     */
    private void handleSavedAddresses(Object data, int result) {
        switch (result) {
            case 0:
                Toast.makeText(this, R.string.msg_error_get_address, Toast.LENGTH_SHORT).show();
                break;
            case 2:
                showSavedAddresses((JSONObject)data);
                break;
            case 1:

                showSavedAddresses((JSONObject)data);
                break;


        }
    }


    /**
     * A null payload or a missing "data" key is caught by the broad catch and leaves an empty
     * list, which still reveals the list and its header.
     */
    private void showSavedAddresses(JSONObject data) {
        JSONArray dataArray = new JSONArray();

        try {
            dataArray = data.getJSONArray("data");
        } catch (Exception e) {
            dataArray = new JSONArray();
            e.printStackTrace();
        }
        savedAddressAdapter = new AddressAdapter(dataArray, getLayoutInflater(), true, false, this);
        listView.setAdapter(savedAddressAdapter);
        listView.setVisibility(View.VISIBLE);
    }

    @Override public void onAnimationStart(Animation animation) {}

    /**
     * Chains the form load: when slideInRight ends with an empty form, the spinner fades out. When
     * that fade ends, fields are built from addressStructure, the spinner is hidden and the form
     * fades in. When the fade-in ends, the form is left visible.
     */
    @Override public void onAnimationEnd(Animation animation) {
        Logger.info("LOG ANIM", "entry first");
        if (animation == flipInInputAddress) {
            Logger.info("LOG ANIM", "entry input address");
            listView.setVisibility(View.VISIBLE);
        } else if (animation == slideInRight) {
            // The child count check means the fields are built only the first time the form page
            // is shown.
            if (((LinearLayout)findViewById(R.id.layout_input_new_address)).getChildCount() == 0) {
              findViewById(R.id.progress_load_new_address).startAnimation(fadeOutNewAddress);
            }
        } else if (animation == fadeOutNewAddress) {
            try {
                buildInputFields(addressStructure, (LinearLayout)addressFlipper.getChildAt(1).findViewById(R.id
                                        .layout_input_new_address),"buscar" );
                findViewById(R.id.progress_load_new_address).setVisibility(View.GONE);
                findViewById(R.id.layout_appear_new_address).startAnimation(fadeInNewAddress);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (animation == fadeInNewAddress) {
            findViewById(R.id.layout_appear_new_address).setVisibility(View.VISIBLE);
        }
    }

    @Override public void onAnimationRepeat(Animation animation) {}

    @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        onAddressSelected(position);
    }

    /**
     * Uses the adapter set by showSavedAddresses. It is null until saved addresses
     * have loaded.
     */
    private void onAddressSelected(int position) {
        // Shows the spinner, marks the address as an existing one, and checks coverage at the
        // tapped address's own "gps" value.
        progressDialog.setMessage(getString(R.string.text_button_checking_coverage));
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
        settingsPreferences.edit().putBoolean("NEW_ADDRESS",false).commit();
        // The position is passed on as received from the list.
        selectedAddress = savedAddressAdapter.getAddressAt(position);
        try {

            checkCoverage(selectedAddress.getString("gps"));

        } catch (JSONException e) {

            e.printStackTrace();
        }
    }

    // Checks coverage (promos or restaurant) for the given GPS location
    public void checkCoverage(String gps) throws JSONException {
        Logger.info("iarl", "iarl fromPromoDeepLink checkCoverageNewLocation "+coverageArray);
        // The spinner is posted with runOnUiThread, so this method can be called from any thread;
        // on the UI thread the runnable runs at once.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.setMessage(getString(R.string.text_button_checking_coverage));
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
            }
        });

        // Offline: drop the spinner and show a network toast; no task is started.
        if (NetworkUtils.isOnline(this)) {
            // Promo mode searches promos with the user id from AppConfig, the point and the city
            // id. The task gets its own "settings" preferences instance.
            if (fromPromo) {
                Logger.info("iarl", "iarl fromPromoDeepLink");
                GetPromosTask task = new GetPromosTask(this, getSharedPreferences("settings", Context.MODE_PRIVATE));
                String[] params = {AppConfig.getUserId(), gps, settingsPreferences.getString("CITY_ID", "")};
                if(!(task instanceof AsyncTask)){
                    task.execute(params);
                }else{
                    AsyncTaskInstrumentation.execute(task, params);
                }

            } else {
                // The restaurant id comes from the loaded establishment when there is one,
                // otherwise from the restaurant_id extra.
                if (restaurantData != null) {
                    Logger.info("iarl", "iarl fromPromoDeepLink restaurantData != null");
                    CoverageCheckTask task = new CoverageCheckTask(this);
                    String[] params = {restaurantData.getJSONObject("Establecimiento").getString("id"),
                                       settingsPreferences.getString("CITY_ID", ""), gps};
                    if(!(task instanceof AsyncTask)){
                        task.execute(params);
                    }else{
                        AsyncTaskInstrumentation.execute(task, params);
                    }

                } else {
                    Logger.info("iarl", "iarl fromPromoDeepLink restaurantData == null");
                    Logger.info("iarl", "iarl fromPromoDeepLink restaurantData == null 2 "+coverageArray);
                    CoverageCheckTask task = new CoverageCheckTask(this);
                    String[] params = {getIntent().getStringExtra("restaurant_id"),
                                       settingsPreferences.getString("CITY_ID", ""), gps};
                    if(!(task instanceof AsyncTask)){
                        task.execute(params);
                    }else{
                        AsyncTaskInstrumentation.execute(task, params);
                    }



                }
            }
        } else {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            Toast.makeText(this, R.string.msg_network_need, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Re-checks coverage at a point supplied by the caller; JSON errors are only printed.
     */
    public void retryLocation(String retryLocation) {
        Logger.info("LOG DELIVERY", "locationGPS again! " + retryLocation);
        try {
            checkCoverage(retryLocation);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the map with request code 17. When a point is known, it is passed as a Location built
     * by splitting gpsLocation again.
     */
    public void openMapForLocation() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        Intent intentMap = new Intent(this, MapForLocationActivity.class);
        // Without a usable point the map looks for the user's own location.
        if (!gpsCoordinates[0].isEmpty()) {
            Location location = new Location("gps");
            location.setLatitude(Double.parseDouble(gpsLocation.split(",")[0]));
            location.setLongitude(Double.parseDouble(gpsLocation.split(",")[1]));
            intentMap.putExtra("GPS_LOCATION", location);
        }
        startActivityForResult(intentMap, 17);
    }
    /**
     * Reads a place object with a "geometry.location" holding "lat" and "lng" and joins them: 4.65
     * and -74.05 become "4.65,-74.05", which is then checked for coverage.
     */
    private void checkCoverageForPlace(JSONObject place) throws JSONException {

        String address = place.getString("formatted_address");
        JSONObject location = place.getJSONObject("geometry").getJSONObject("location");
        String placeCoordinates = location.getString("lat") + "," + location.getString("lng");
        checkCoverage(placeCoordinates);
    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // Only RESULT_OK with request code 17, the map search, is acted on; its
        // "map_result_search" extra is parsed as the place JSON.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
            case 17:
              try {
                  checkCoverageForPlace(new JSONObject(data.getStringExtra("map_result_search")));
              } catch (JSONException e) {
                  e.printStackTrace();
              }
              break;
            }
        }
    }

    /**
     * On the form page, back returns to the list and clears VALUES_FROM_SEARCH. Otherwise it sets
     * RESULT_OK, closes this screen and restarts from the splash screen.
     */
    @Override public void onBackPressed() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (addressFlipper.getDisplayedChild() == 1) {
            showPreviousAddressPage();
            settingsPreferences.edit().putString("VALUES_FROM_SEARCH","").commit();
        } else {

            setResult(Activity.RESULT_OK);
            finish();

            startActivity(new Intent(this, SplashScreenActivity.class));

        }
    }
}
