/*
 * Sets up the app process: onCreate installs crash reporting, font overrides, analytics, the
 * tag-manager container, the shared image loader and an app-wide session, and starts experiment
 * setup on a worker thread. Activities report themselves through registerActivity and
 * unregisterActivity, and the resumedActivities set decides when an app open is tracked. Country
 * and city JSON is cached in two maps, keyed by numeric id and by country code name, and reloaded
 * from the settings preferences when the country map is empty. Install attribution arrives through
 * onAttributionChanged and is kept in a static field that reportAppOpened reads later.
 */
package com.mivirel.android.domiciliosbogota;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.util.Log;
import android.util.SparseArray;

import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.OnAttributionChangedListener;
import com.apptimize.Apptimize;
import com.mivirel.android.domiciliosbogota.model.AppConfig;
import com.mivirel.android.domiciliosbogota.model.CartStore;
import com.mivirel.android.domiciliosbogota.experiments.FeatureToggles;
import com.mivirel.android.domiciliosbogota.supercategory.Cart;
import com.mivirel.android.domiciliosbogota.tracking.adjust.AdjustTracker;
import com.mivirel.android.domiciliosbogota.tracking.adjust.AnalyticsInitializer;
import com.mivirel.android.domiciliosbogota.screen.GtmTracker;
import com.mivirel.android.domiciliosbogota.util.AppSession;
import com.mivirel.android.domiciliosbogota.util.DeliveryUtils;
import com.mivirel.android.domiciliosbogota.util.FontOverrider;
import com.mivirel.android.domiciliosbogota.util.Logger;
import com.mivirel.android.domiciliosbogota.util.TagManagerHelper;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.tagmanager.Container;
import com.google.android.gms.tagmanager.ContainerHolder;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;
import com.network.OkHttpDownloader;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.squareup.picasso.Picasso;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Protocol;

import org.json.JSONObject;

public class ClickDeliveryApplication extends MultiDexApplication implements OnAttributionChangedListener {
    /**
     * Static so other code can reach these without the Application instance; session, tagManager,
     * screenBreadCrumb and attribution are assigned in onCreate, and attribution is also assigned
     * in onAttributionChanged.
     */
    public static AppSession session;
    public static AnalyticsInitializer appInitializer;
    public static TagManager tagManager;
    public static AdjustAttribution attribution;
    public static String screenBreadCrumb;
    private static final String logTag = ClickDeliveryApplication.class.getSimpleName();
    /**
     * Cities per country, keyed by the country code-name string, with each SparseArray keyed by
     * city id; filled through putCities.
     */
    HashMap<String, SparseArray<JSONObject>> citiesByCountry;
    /**
     * Country JSON keyed by numeric id; getNameForCountry reads its "nombre" field.
     */
    SparseArray<JSONObject> countries;
    public com.mivirel.android.domiciliosbogota.models.promotions.BannerResponse bannerResponse;
    private Tracker tracker;
    private FeatureToggles featureToggles;
    private SharedPreferences settings;
    public Cart superCategories = new Cart();
    String lastLocation = "";
    boolean initialized = false;
    ArrayList<String> cityNames = new ArrayList<>();
    ArrayList<String> countryNames = new ArrayList<>();
    /**
     * Names of the currently registered activities; because it is a set, registering the same name
     * twice counts once, and an empty set means no activity is active.
     */
    private Set<String> resumedActivities = new HashSet();

    /**
     * Keeps the new attribution statically so later app-open reports carry its network, ad group,
     * campaign and creative, then sends a first-launch event; any exception from that tracking is
     * logged and swallowed.
     */
    @Override
    public void onAttributionChanged(AdjustAttribution attribution) {
        ClickDeliveryApplication.attribution = attribution;
        Logger.debug("iarl", "adjust_iarl attach base context");
        Logger.debug("iarl", "adjust_iarl attach base context 2 " + ClickDeliveryApplication.attribution.campaign);
        try {
            GtmTracker.trackFirstAppLaunch(this);
        } catch (Exception e) {
            e.getStackTrace();
            Logger.error("LOG DELIVERY", "ERROR track event");
        }
    }

    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(context);
        // Runs right after the base context is attached, so classes in secondary dex files can
        // load before onCreate.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Fabric.with(this, new Crashlytics());
        // Same "settings" file that getSettings opens; this cached handle is what the tracking
        // code and getCountryName read.
        this.settings = getSharedPreferences("settings", Context.MODE_PRIVATE);
        initFonts();
        // Experiment setup runs off the main thread; getFeatureToggles is unsynchronized, so a
        // main-thread call at the same time can create two stores.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Apptimize.setup(ClickDeliveryApplication.this, ClickDeliveryApplication.this.getString(com.mivirel.android.peru.R.string.application_token_apptimize));
                ClickDeliveryApplication.this.getFeatureToggles();
            }
        }).start();
        if (attribution == null) {
            // Placeholder with null fields until the callback supplies real data; reportAppOpened
            // turns those nulls into empty strings.
            attribution = new AdjustAttribution();
        }
        new AnalyticsInitializer(this).init();
        // These instances are discarded; only what their constructors do has any effect.
        new AppConfig();
        new CartStore();
        tagManager = TagManager.getInstance(this);
        tagManager.setVerboseLoggingEnabled(true);
        session = new AppSession(getApplicationContext());
        screenBreadCrumb = "";
        // Fresh empty maps, so the first getCountries or getCitiesByCountry call reloads them from
        // preferences.
        this.countries = new SparseArray();
        this.citiesByCountry = new HashMap();
        // The container loads asynchronously; see loadContainer.
        loadContainer();
        initPicasso();
        Log.i(logTag, "ClickDeliveryApplication onCreate finished");
    }

    // The first registered activity triggers the app-open tracking
    public void registerActivity(Activity activity, String activityName) {
        if (!hasActiveActivities()) {
            trackActivityStart(activity);
        }
        // Added after the check so the activity's own registration cannot hide the first open.
        this.resumedActivities.add(activityName);
    }

    public void unregisterActivity(String activityName) {
        // Removing a name that is not present does nothing; once the set is empty, the next
        // registerActivity tracks a new open.
        this.resumedActivities.remove(activityName);
    }

    private void trackActivityStart(Activity activity) {
        trackAdjustEvents(activity);
        reportAppOpened(activity);
    }

    /**
     * Returns false if any step throws. getCountryName throws when COUNTRY_ID is unset or not
     * numeric, and then no event is sent. The first-run flag defaults to true when it is absent.
     */
    public boolean trackAdjustEvents(Activity activity) {
        boolean tracked = true;
        try {
            String city = this.settings.getString("CITY_NAME", "");
            String country = getCountryName();
            String gps = this.settings.getString("gps", "");
            AdjustTracker.trackAppEvent(activity, "12jdcg", country, city, gps);
            if (this.settings.getBoolean("PREFERENCE_FIRST_RUN", true)) {
                // The flag is committed before the first-launch events fire, so a failure in that
                // tracking does not repeat first-launch on the next open.
                this.settings.edit().putBoolean("PREFERENCE_FIRST_RUN", false).commit();
                GtmTracker.trackFirstAppLaunch(this);
                AdjustTracker.trackAppEvent(activity, "c3j3ln", country, city, gps);
            }
        } catch (Exception e) {
            Logger.error("LOG DELIVERY", "Adjust error: " + e.getMessage());
            e.getStackTrace();
            tracked = false;
        }
        return tracked;
    }

    /**
     * Builds one "app.opened" data-layer event: isCampaign comes from an isPush extra, the utm
     * values from the launching intent's data URI, and the install values from the static
     * attribution. Any failure, including one from getCountryName, is logged and no event is
     * pushed.
     */
    private void reportAppOpened(Activity activity) {
        try {
            String country = getCountryName();
            Intent intent = activity.getIntent();
            boolean isCampaign = intent.getExtras() != null && intent.getExtras().getBoolean("isPush", false);
            String source = "";
            String medium = "";
            String campaign = "";
            Uri uri = intent.getData();
            if (uri != null) {
                Logger.debug("IARL", "iarl getData " + uri.toString());
                // getQueryParameter returns null for a missing key, so a URI with only
                // ?utm_source=mail gives source "mail" and null campaign and medium.
                source = uri.getQueryParameter("utm_source");
                campaign = uri.getQueryParameter("utm_campaign");
                medium = uri.getQueryParameter("utm_medium");
            } else {
                Logger.debug("IARL", "iarl getData is null");
            }
            boolean hasAttribution = attribution != null;
            String network = "";
            String adgroup = "";
            String campaignAdjust = "";
            String creative = "";
            if (hasAttribution) {
                network = emptyIfNull(attribution.network);
                adgroup = emptyIfNull(attribution.adgroup);
                campaignAdjust = emptyIfNull(attribution.campaign);
                creative = emptyIfNull(attribution.creative);
            }
            GtmTracker.pushEventWithParams(this, "app.opened", DataLayer.mapOf("isCampaign", Boolean.valueOf(isCampaign), "source", source, "campaign", campaign, "medium", medium, "shopCountry", country, "installNetwork", network, "installAdGroup", adgroup, "installCampaign", campaignAdjust, "installCreative", creative));
        } catch (Exception e) {
            Logger.errorWithThrowable(logTag, "An error occurred while reporting GTM", e);
        }
    }

    private String emptyIfNull(String arg) {
        return arg == null ? "" : arg;
    }

    public boolean hasActiveActivities() {
        return !this.resumedActivities.isEmpty();
    }

    private void initPicasso() {
        // Installs the process-wide Picasso singleton, which Picasso allows only once. The OkHttp
        // client is limited to HTTP/1.1 and has no cache configured, so OkHttpDownloader's cache
        // is null.
        Picasso.setSingletonInstance(new Picasso.Builder(this).downloader(new OkHttpDownloader(new OkHttpClient.Builder().protocols(Collections.singletonList(Protocol.HTTP_1_1)).build())).build());
    }

    public FeatureToggles getFeatureToggles() {
        // Created on first call, and the same instance is returned afterwards.
        if (this.featureToggles == null) {
            this.featureToggles = new FeatureToggles();
        }
        return this.featureToggles;
    }

    private void initFonts() {
        // Replaces the platform typefaces by name with bundled files: bold and sans-serif use the
        // regular file, monospace the italic one, and serif the bold one.
        FontOverrider.overrideFont(this, "DEFAULT_BOLD", "fonts/Lato-Reg.ttf");
        FontOverrider.overrideFont(this, "DEFAULT", "fonts/Lato-Reg.ttf");
        FontOverrider.overrideFont(this, "MONOSPACE", "fonts/Lato-RegIta.ttf");
        FontOverrider.overrideFont(this, "SERIF", "fonts/Lato-Bol.ttf");
        FontOverrider.overrideFont(this, "SANS_SERIF", "fonts/Lato-Reg.ttf");
    }

    /**
     * Synchronized so that concurrent first calls build a single tracker from the global_tracker
     * config.
     */
    public synchronized Tracker getTracker() {
        if (this.tracker == null) {
            this.tracker = GoogleAnalytics.getInstance(this).newTracker(com.mivirel.android.peru.R.xml.global_tracker);
        }
        return this.tracker;
    }

    public HashMap<String, SparseArray<JSONObject>> getCitiesByCountry() {
        // The reload is triggered by an empty countries map, not an empty city map; either way the
        // current city map is returned.
        if (this.countries == null || this.countries.size() == 0) {
            loadCountriesFromPrefs();
        }
        return this.citiesByCountry;
    }

    public void setCitiesByCountry(HashMap<String, SparseArray<JSONObject>> citiesByCountry) {
        this.citiesByCountry = citiesByCountry;
    }

    public SparseArray<JSONObject> getCountries() {
        if (this.countries == null || this.countries.size() == 0) {
            loadCountriesFromPrefs();
        }
        return this.countries;
    }

    /**
     * Passes the JSON stored under "countries" and "cities" to
     * DeliveryUtils.loadCountriesAndCities along with this app. Any error is printed and
     * swallowed, so callers can still receive empty maps.
     */
    private void loadCountriesFromPrefs() {
        try {
            SharedPreferences prefs = getSettings();
            JSONObject countriesJson = JSONObjectInstrumentation.init(prefs.getString("countries", ""));
            DeliveryUtils.loadCountriesAndCities(JSONObjectInstrumentation.init(prefs.getString("cities", "")), countriesJson, this);
        } catch (NoClassDefFoundError e) {
            e.printStackTrace();
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    public void setCountries(SparseArray<JSONObject> countries) {
        this.countries = countries;
    }

    public boolean getInitialized() {
        return this.initialized;
    }

    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    public SharedPreferences getSettings() {
        // Android caches preferences by file name, so this reads and writes the same data as the
        // settings field cached in onCreate.
        return getApplicationContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    private void loadContainer() {
        // Prefers a downloaded container over the bundled default resource and waits up to 2
        // seconds for the callback. The holder is stored even when loading fails. On success, the
        // macros are registered now and again whenever a newer container becomes available.
        tagManager.loadContainerPreferNonDefault(GtmTracker.getGtmContainerId(this), GtmTracker.getGtmContainerResource()).setResultCallback(new ResultCallback() {
            @Override
            public void onResult(Result result) {
                handleHolder((ContainerHolder) result);
            }

            public void handleHolder(ContainerHolder holder) {
                TagManagerHelper.setContainerHolder(holder);
                Container container = holder.getContainer();
                if (!holder.getStatus().isSuccess()) {
                    Log.e("GoogleTagManager", "failure loading container");
                } else {
                    TagManagerHelper.setContainerHolder(holder);
                    ContainerListener.registerMacros(container);
                    holder.setContainerAvailableListener(new ContainerListener());
                }
            }
        }, 2, TimeUnit.SECONDS);
    }

    public String getCountryName() {
        // COUNTRY_ID is stored as a string; an unset or non-numeric value makes parseInt throw
        // NumberFormatException, which the tracking callers catch.
        return getNameForCountry(Integer.parseInt(this.settings.getString("COUNTRY_ID", "")));
    }

    public void putCities(String codeName, SparseArray<JSONObject> cities) {
        this.citiesByCountry.put(codeName, cities);
    }

    public boolean hasCities(String id) {
        return this.citiesByCountry.containsKey(id);
    }

    public SparseArray<JSONObject> getCities(String id) {
        return this.citiesByCountry.get(id);
    }

    public void putCountry(int id, JSONObject data) {
        // append is quickest when ids arrive in ascending order; an id that already exists has its
        // value replaced.
        this.countries.append(id, data);
    }

    public String getNameForCountry(int id) {
        // Any failure, such as an unknown id that gives a null entry or a missing "nombre" key,
        // yields the literal "empty".
        try {
            return this.countries.get(id).getString("nombre");
        } catch (Exception e) {
            return "empty";
        }
    }

    public String getNameForCity(String country, int id) {
        // Both lookups can fail, for example on an unknown country code or city id, and either
        // failure returns "empty".
        try {
            return this.citiesByCountry.get(country).get(id).getString("nombre");
        } catch (Exception e) {
            return "empty";
        }
    }

    /**
     * Tag callback that only logs the name of the custom tag that fired.
     */
    private static class TagCallLogger implements Container.FunctionCallTagCallback {
        private TagCallLogger() {
        }

        @Override
        public void execute(String tagName, Map<String, Object> map) {
            Log.i("GoogleTagManager", "Custom function call tag :" + tagName + " is fired.");
        }
    }

    /**
     * Each registration creates its own instance, so the counter is per macro and restarts at zero
     * whenever registerMacros runs again for a refreshed container.
     */
    private static class MacroValueCallback implements Container.FunctionCallMacroCallback {
        private int counter;

        private MacroValueCallback() {
        }

        @Override
        public Object getValue(String name, Map<String, Object> rule) {
            Number value;
            if ("increment".equals(name)) {
                this.counter++;
                value = Integer.valueOf(this.counter);
            } else if ("mod".equals(name)) {
                // Expects key1 to be a Long and key2 a numeric string: key1=17L with key2="5"
                // gives 2. Other types throw ClassCastException or NumberFormatException.
                value = Long.valueOf((((Long) rule.get("key1")).longValue() % ((long) Integer.valueOf((String) rule.get("key2")).intValue())));
            } else {
                throw new IllegalArgumentException("Custom macro name: " + name + " is not supported.");
            }
            return value;
        }
    }

    /**
     * Gives each refreshed container the same custom macros and tag that were registered on the
     * first one.
     */
    private static class ContainerListener implements ContainerHolder.ContainerAvailableListener {
        private ContainerListener() {
        }

        @Override
        public void onContainerAvailable(ContainerHolder containerHolder, String containerVersion) {
            registerMacros(containerHolder.getContainer());
        }

        public static void registerMacros(Container container) {
            container.registerFunctionCallMacroCallback("increment", new MacroValueCallback());
            container.registerFunctionCallMacroCallback("mod", new MacroValueCallback());
            container.registerFunctionCallTagCallback("custom_tag", new TagCallLogger());
        }
    }
}
