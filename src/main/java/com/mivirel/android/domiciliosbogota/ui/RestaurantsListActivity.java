/*
 * Loads the restaurants and promotions for a delivery point, shows them in two switchable lists
 * with a live name filter, and builds the supercategory tabs from the same reply. The intent (or,
 * after a checkout redirect, the stored point) feeds loadRestaurants; the "establecimientos" reply
 * arrives in onDataChanged and goes through showRestaurants, which fills both lists and rebuilds
 * the tabs. The tabs live in a Cart kept on the application object, so onClick, onActivityResult
 * and the bar all read the same selection. Rows open the menu, and tabs open their own screens,
 * which report back the tab to select.
 */
package com.mivirel.android.domiciliosbogota.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mivirel.android.domiciliosbogota.ClickDeliveryApplication;
import com.mivirel.android.domiciliosbogota.adapter.PromoAdapter;
import com.mivirel.android.domiciliosbogota.adapter.RestaurantAdapter;
import com.mivirel.android.domiciliosbogota.adapters.express.ChipAdapter;
import com.mivirel.android.domiciliosbogota.adapters.express.ExpressAdapter;
import com.mivirel.android.domiciliosbogota.model.entity.AddressItem;
import com.mivirel.android.domiciliosbogota.screen.ScreenName;
import com.mivirel.android.domiciliosbogota.supercategory.Cart;
import com.mivirel.android.domiciliosbogota.supercategory.CartItem;
import com.mivirel.android.domiciliosbogota.tasks.RestaurantListTask;
import com.mivirel.android.domiciliosbogota.ui.dialogs.LoginAccountDialog;
import com.mivirel.android.domiciliosbogota.util.DeliveryUtils;
import com.mivirel.android.domiciliosbogota.util.NetworkUtils;
import com.mivirel.android.peru.R;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The restaurants and promotions that deliver to the chosen point (establecimientos), with a name
 * filter and the supercategory bar: tab 0 is this list, one tab per cuisine category opens
 * CategoryTemplateActivity, and the premium and express sections, when the server sends them,
 * open PremiumActivity and ExpressTemplateActivity (which reuses this screen as its base). A row
 * opens the menu with request code 13. A guest can log in here; the login then goes to Home.
 */
public class RestaurantsListActivity extends AbstractLoginActivity implements ChipAdapter.ChipSelectionListener,
        View.OnClickListener, AdapterView.OnItemClickListener, TextWatcher {
    /**
     * The delivery point sent with every list request and passed on to the menu and supercategory
     * screens.
     */
    String gps;
    ExpressAdapter expressAdapter;
    SharedPreferences adapterConfig;
    RecyclerView filtersRecycler;
    ImageView leftArrow, rightArrow;
    /**
     * The unfiltered restaurants of the last reply; the filter and the category tabs both read
     * from it.
     */
    JSONArray restaurants = new JSONArray();

    private String address;
    private boolean onlyPromotions;
    /**
     * The whole last reply, kept so that the premium and express sections can be read again when a
     * tab is opened.
     */
    private JSONObject listData = new JSONObject();
    private RestaurantAdapter adapter;
    private View searchHeader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_restaurants_list);
        // Shares the inherited settings preferences under this name.
        adapterConfig = settingsPreferences;
        supercategView = getLayoutInflater().inflate(R.layout.view_supercateg_bar, null);
        ((LinearLayout) findViewById(R.id.layout_container_supercateg)).addView(supercategView);

        searchHeader = getLayoutInflater().inflate(R.layout.header_restaurants_search, null);
        ((EditText) searchHeader.findViewById(R.id.filter_edit_text)).addTextChangedListener(this);
        ListView list = (ListView) findViewById(R.id.list_restaurants);
        // The header is not selectable, and it shifts every row position by one, which is why
        // openRestaurant subtracts one.
        list.addHeaderView(searchHeader, null, false);
        adapter = new RestaurantAdapter(this, restaurants, getLayoutInflater(), settingsPreferences);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        findViewById(R.id.but_tab_restaurants).setOnClickListener(this);
        findViewById(R.id.but_tab_promos).setOnClickListener(this);
        findViewById(R.id.but_list_login).setOnClickListener(this);
        handleIntent(getIntent());
    }

    @Override
    protected ScreenName getScreenName() {
        return ScreenName.restaurant_list;
    }

    /**
     * The point (gps, else the stored one), the address text, ONLY_PROMOTIONS and the supercategory
     * extras; then the header and the data.
     */
    public void handleIntent(Intent intent) {
        // Falls back to the stored point, and to "" when none is stored.
        gps = intent.getStringExtra("gps") != null ? intent.getStringExtra("gps") : settingsPreferences.getString("gps", "");
        address = intent.getStringExtra("address") != null ? intent.getStringExtra("address") : "";
        onlyPromotions = intent.getBooleanExtra("ONLY_PROMOTIONS", false);
        readSupercategIntent(intent);
        refreshHeader();
        loadRestaurants();
    }

    public void refreshHeader() {
        ((TextView) findViewById(R.id.lab_list_address)).setText(address.isEmpty()
                ? settingsPreferences.getString("PLAIN_ADDRESS", "") : address);
        // The login button is shown only to guests; a missing IS_GUEST counts as guest.
        findViewById(R.id.but_list_login).setVisibility(settingsPreferences.getBoolean("IS_GUEST", true) ? View.VISIBLE : View.GONE);
        // In promotions-only mode the restaurants tab is hidden, so the promotions list cannot be
        // left.
        findViewById(R.id.but_tab_restaurants).setVisibility(onlyPromotions ? View.GONE : View.VISIBLE);
        showPromotions(onlyPromotions);
    }

    protected void loadRestaurants() {
        progressDialog.setMessage(getString(R.string.msg_loading));
        progressDialog.show();
        RestaurantListTask task = new RestaurantListTask(this);
        // Sends the point, the stored city id and the user id, which is "0" when no user is
        // stored.
        String[] params = {gps, settingsPreferences.getString("CITY_ID", ""), settingsPreferences.getString("User", "0")};
        AsyncTaskInstrumentation.execute(task, params);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A checkout sent the user back to the list (redirectToList), usually for a new address.
        if (settingsPreferences.getBoolean("CAME_FROM_REDIRECT_CHECKOUT", false)) {
            // The flag is removed before reloading, so later resumes do not reload again; the
            // stored point replaces the current one only when present.
            settingsPreferences.edit().remove("CAME_FROM_REDIRECT_CHECKOUT").commit();
            gps = settingsPreferences.getString("gps", gps);
            loadRestaurants();
        }
    }

    @Override
    public void onDataChanged(Object result, String operation, int status) {
        if (operation.equalsIgnoreCase("establecimientos")) {
            progressDialog.dismiss();
            // On failure the previous lists stay on screen.
            if (status == 0) {
                Toast.makeText(this, R.string.msg_error_loading_delivery, Toast.LENGTH_LONG).show();
            } else {
                showRestaurants((JSONObject) result);
            }
        } else if (operation.equalsIgnoreCase("OPERATION_LOGIN_EMAIL")) {
            onLoginResponse((JSONObject) result, operation, status);
        } else if (operation.equalsIgnoreCase("OPERATION_LOGIN_FACEBOOK")) {
            onFacebookLoginResponse((JSONObject) result, operation, status);
        }
    }

    private void showRestaurants(JSONObject data) {
        listData = data;
        // A reply without the array gives an empty list rather than a null.
        restaurants = data.optJSONArray("establecimientos") != null ? data.optJSONArray("establecimientos") : new JSONArray();
        // Re-applies whatever is already typed, so a reload keeps the user's filter.
        filterRestaurants(((EditText) searchHeader.findViewById(R.id.filter_edit_text)).getText().toString());
        // The empty label appears only when there are no restaurants and the screen is not in
        // promotions-only mode.
        findViewById(R.id.lab_empty_list).setVisibility(restaurants.length() == 0 && !onlyPromotions ? View.VISIBLE : View.GONE);
        PromoAdapter promoAdapter = new PromoAdapter(data.optJSONArray("promociones") != null ? data.optJSONArray("promociones") : new JSONArray(),
                getLayoutInflater(), false, this);
        ListView promos = (ListView) findViewById(R.id.list_promos);
        promos.setAdapter(promoAdapter);
        // The promo adapter handles its own row clicks.
        promos.setOnItemClickListener(promoAdapter);
        buildSupercategories();
    }

    /**
     * Tab 0 is this list; then the premium and express sections when present, and one tab per
     * category of the listed restaurants. An item's price holds its kind, its note the banner.
     */
    private void buildSupercategories() {
        // A Cart serves as the tab list: each item's id is its position, its price holds the kind
        // (RESTAURANTES, PREMIUM, EXPRESS, CATEGORIA) and its note holds the image.
        Cart cart = new Cart();
        cart.addItem(new CartItem(0, getString(R.string.tab_restaurants), "", "", "RESTAURANTES", 0));
        JSONObject premium = listData.optJSONObject("premium");
        if (premium != null) {
            addSupercategory(cart, premium.optString("nombre"), "PREMIUM", premium.optString("imagen"));
        }
        JSONObject express = listData.optJSONObject("express");
        if (express != null) {
            addSupercategory(cart, express.optString("nombre"), "EXPRESS", express.optString("imagen"));
        }
        for (int i = 0; i < restaurants.length(); i++) {
            // A category gets a tab only if no existing tab has the same name, ignoring case, and
            // the name is not empty. For example, categories "Pizza", "pizza" and "Sushi" give two
            // tabs, Pizza and Sushi, keeping the first spelling.
            String category = restaurants.optJSONObject(i).optString("categorias");
            boolean known = false;
            for (Object item : cart.getItems()) {
                known = known || ((CartItem) item).getName().equalsIgnoreCase(category);
            }
            if (!known && !category.isEmpty()) {
                addSupercategory(cart, category, "CATEGORIA", "");
            }
        }
        // Tab 0 is selected, and the cart is stored on the application, where the tab clicks and
        // the returning screens look it up.
        cart.selectItem(0);
        ((ClickDeliveryApplication) getApplication()).superCategories = cart;
        ((LinearLayout) supercategView.findViewById(R.id.supercateg_bar)).removeAllViews();
        // The old bar is cleared first so that a reload does not duplicate tabs; the bar is drawn
        // only when there is more than the list tab.
        if (cart.getItems().size() > 1) {
            buildSupercategBar(this);
        }
    }

    private void addSupercategory(Cart cart, String name, String kind, String image) {
        // Using the current size as the id keeps ids equal to positions, so cart.getItem can find
        // a tab from its view tag.
        CartItem item = new CartItem(cart.getItems().size(), name, "", image, kind, 0);
        item.setNote(image);
        cart.addItem(item);
    }

    /**
     * Opens the screen of a supercategory tab with the bar and the sections; its result 1126
     * names the tab chosen there (onActivityResult).
     */
    private void openSupercategory(CartItem item) throws JSONException {
        Intent intent;
        JSONObject premium = listData.optJSONObject("premium");
        JSONObject express = listData.optJSONObject("express");
        // Premium passes its own restaurants, and express passes its restaurants along with their
        // flattened products. Any other tab passes the listed restaurants whose categorias matches
        // the tab name, ignoring case.
        if (item.getPrice().equals("PREMIUM")) {
            intent = new Intent(this, PremiumActivity.class);
            intent.putExtra("KEY_SUPERCATEG_PREMIUM_DATA", premium.optJSONArray("establecimientos").toString());
        } else if (item.getPrice().equals("EXPRESS")) {
            intent = new Intent(this, ExpressTemplateActivity.class);
            intent.putExtra("product_express", flattenProducts(express.getJSONArray("establecimientos"), true).toString());
            intent.putExtra("restaurants", express.getJSONArray("establecimientos").toString());
        } else {
            JSONArray category = new JSONArray();
            for (int i = 0; i < restaurants.length(); i++) {
                if (restaurants.getJSONObject(i).optString("categorias").equalsIgnoreCase(item.getName())) {
                    category.put(restaurants.getJSONObject(i));
                }
            }
            intent = new Intent(this, CategoryTemplateActivity.class);
            intent.putExtra("KEY_SUPERCATEG_CATEGORY_DATA", category.toString());
        }
        // The sections go along so that the opened screen can draw the same bar.
        intent.putExtra("KEY_LOAD_SUPERCATEG_BAR", true);
        if (premium != null) intent.putExtra("KEY_SUPERCATEG_PREMIUM_ACTIVE", premium.toString());
        if (express != null) intent.putExtra("KEY_SUPERCATEG_EXPRESS_ACTIVE", express.toString());
        intent.putExtra("gps", gps);
        intent.putExtra("address", address);
        // The opened screen answers with result code 1126, which onActivityResult handles without
        // checking this request code.
        startActivityForResult(intent, 12);
    }

    @Override
    public void onClick(View v) {
        // Views tagged with an Integer are supercategory tabs; the tag is the tab id.
        if (v.getTag() instanceof Integer) {
            // A supercategory tab
            Cart cart = ((ClickDeliveryApplication) getApplication()).superCategories;
            CartItem item = cart.getItem((Integer) v.getTag());
            // The selection is updated and a screen is opened only when the cart accepts the new
            // selection.
            if (item != null && cart.selectItem(item.getItemId())) {
                updateCategorySelection();
                try {
                    // Tab 0 is this screen, so selecting it only updates the highlight.
                    if (item.getItemId() != 0) openSupercategory(item);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Returns so that a tab click never reaches the id switch below.
            return;
        }
        switch (v.getId()) {
            case R.id.but_tab_restaurants:
                showPromotions(false);
                break;
            case R.id.but_tab_promos:
                showPromotions(true);
                break;
            case R.id.but_list_login:
                // A new dialog is made on each tap and kept in the inherited loginDialog field.
                loginDialog = new LoginAccountDialog();
                loginDialog.show(getSupportFragmentManager(), "login");
                break;
        }
    }

    /**
     * Shows one of the two lists and marks the matching tab button as selected.
     */
    private void showPromotions(boolean promotions) {
        findViewById(R.id.list_promos).setVisibility(promotions ? View.VISIBLE : View.GONE);
        findViewById(R.id.list_restaurants).setVisibility(promotions ? View.GONE : View.VISIBLE);
        findViewById(R.id.but_tab_promos).setSelected(promotions);
        findViewById(R.id.but_tab_restaurants).setSelected(!promotions);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Offline, a short notice is shown and nothing opens.
        if (NetworkUtils.isOnline(this))
            openRestaurant(position, false);
        else
            Toast.makeText(this, R.string.msg_network_need, Toast.LENGTH_SHORT).show();
    }

    /**
     * listPosition counts the list's header (so it is 1-based) for this screen's rows and for the
     * express rows (express true); ExpressTemplateActivity passes its own list's position. A closed
     * restaurant shows the closed dialog; an express product opens its restaurant's menu on it.
     */
    public void openRestaurant(int listPosition, boolean express) {
        // When an express adapter is set and express is false, the position indexes the express
        // adapter directly. Otherwise it indexes the restaurant adapter after removing the header
        // row.
        JSONObject restaurant = expressAdapter != null && !express
                ? expressAdapter.getItem(listPosition) : adapter.getRestaurant(listPosition - 1);
        // A missing estado counts as open; any value other than 1 counts as closed.
        boolean open = restaurant.optInt("estado", 1) == 1;
        try {
            // The search is logged before the closed check, so taps on closed restaurants are
            // logged too.
            logRestaurantSearch(restaurant, open, searchHeader.findViewById(R.id.filter_edit_text));
            if (!open) {
                DeliveryUtils.showInfoDialogResId(this, R.string.tittle_restaurant_closed, R.string.msg_restaurant_closed);
                return;
            }
            Intent intent = new Intent(this, MenuRestaurantActivity.class);
            // An express product opens its restaurant's menu through establecimiento_id and
            // carries the product. Other rows use "id", and if that is missing, getString throws
            // and nothing opens.
            if (restaurant.optBoolean("product_express") && restaurant.has("establecimiento_id")) {
                intent.putExtra("restaurant_id", restaurant.getString("establecimiento_id"));
                intent.putExtra("product_express", restaurant.toString());
            } else {
                intent.putExtra("restaurant_id", restaurant.getString("id"));
            }
            // Non-featured rows send "0".
            intent.putExtra("destacado", restaurant.optString("destacado", "0"));
            intent.putExtra("gps", gps);
            intent.putExtra("address", address);
            intent.putExtra("FROM_PROMO", false);
            // Request code 13, the same one the screen's description gives for menus.
            startActivityForResult(intent, 13);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The product types (TipoProducto) among the products' extras, once each, for the chips.
     */
    Set<AddressItem> getProductCategories(JSONArray products) {
        // Keeps the types in the order they are first met; null groups or extras are skipped by
        // the loop conditions.
        Set<AddressItem> categories = new LinkedHashSet<>();
        for (int p = 0; products != null && p < products.length(); p++) {
            JSONArray groups = products.optJSONObject(p).optJSONArray("GruposExtras");
            for (int g = 0; groups != null && g < groups.length(); g++) {
                JSONArray extras = groups.optJSONObject(g).optJSONArray("Extras");
                for (int e = 0; extras != null && e < extras.length(); e++) {
                    JSONObject type = extras.optJSONObject(e).optJSONObject("TipoProducto");
                    if (type != null) {
                        AddressItem item = new AddressItem();
                        item.setId(type.optInt("tipo_producto_id"));
                        item.setName(type.optString("nombre"));
                        categories.add(item);
                    }
                }
            }
        }
        return categories;
    }

    @Override
    public void onChipSelected(AddressItem addressItem) {
        try {
            expressAdapter.filterByCategory(addressItem);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 1126: a supercategory screen closed, naming the tab to show (0 is this list).
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result carrying 1126 with data is handled, whatever screen sent it.
        if (resultCode == 1126 && data != null) {
            Cart cart = ((ClickDeliveryApplication) getApplication()).superCategories;
            // A missing ID_SUPER_CATEG reads as 0, the list tab.
            CartItem item = cart.getItem(data.getIntExtra("ID_SUPER_CATEG", 0));
            try {
                // An unknown id, or 0, returns to the list tab; any other tab is selected and its
                // screen opened again.
                if (item == null || item.getItemId() == 0) {
                    cart.selectItem(0);
                } else {
                    cart.selectItem(item.getItemId());
                    openSupercategory(item);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The highlight is refreshed in both cases, even after a JSON error.
            updateCategorySelection();
        }
    }

    private void filterRestaurants(String text) {
        JSONArray filtered = new JSONArray();
        for (int i = 0; i < restaurants.length(); i++) {
            // A case-insensitive substring match on the name: "ROMA" matches "Pizzeria Roma", and
            // empty text matches every row.
            if (restaurants.optJSONObject(i).optString("nombre").toUpperCase().contains(text.toUpperCase())) {
                filtered.put(restaurants.optJSONObject(i));
            }
        }
        adapter.setRestaurants(filtered);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Filters on every keystroke, before the edit settles.
        filterRestaurants(s.toString());
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
