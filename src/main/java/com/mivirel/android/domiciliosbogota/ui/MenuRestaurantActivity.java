/*
 * Loads a restaurant either from JSON already in the intent or through RestaurantInfoTask, whose
 * reply arrives in onDataChanged. onRestaurantLoaded then resets the shared CartStore and fills
 * the header, menu, comments, discounts and upselling list. The local cart is cartItems; the
 * broadcast receiver, the product detail steps and updateCart change it, and each change ends in
 * refreshCart, which redraws the bar from cartItems and cartState. The detail flow needs
 * setSelectedProduct, a currentStep of 0 and then openProductDetail before its next button is
 * used, because onDetailNext reads those fields. Checkout results can close this screen or load
 * another restaurant into it, and Back closes the open overlay before leaving.
 */
package com.mivirel.android.domiciliosbogota.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivirel.android.domiciliosbogota.adapter.CommentAdapter;
import com.mivirel.android.domiciliosbogota.adapter.MenuExpandableListAdapter;
import com.mivirel.android.domiciliosbogota.adapter.ProductAdapter;
import com.mivirel.android.domiciliosbogota.adapter.UpsellingAdapter;
import com.mivirel.android.domiciliosbogota.model.AppConfig;
import com.mivirel.android.domiciliosbogota.model.CartStore;
import com.mivirel.android.domiciliosbogota.model.ItemGroup;
import com.mivirel.android.domiciliosbogota.model.Option;
import com.mivirel.android.domiciliosbogota.model.OptionGroup;
import com.mivirel.android.domiciliosbogota.models.coupons.DiscountManager;
import com.mivirel.android.domiciliosbogota.models.feedback.Product;
import com.mivirel.android.domiciliosbogota.screen.ScreenName;
import com.mivirel.android.domiciliosbogota.tasks.RestaurantInfoTask;
import com.mivirel.android.domiciliosbogota.util.DeliveryFeeUtils;
import com.mivirel.android.domiciliosbogota.util.DeliveryUtils;
import com.mivirel.android.domiciliosbogota.util.Logger;
import com.mivirel.android.peru.R;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A restaurant's menu (get_establecimiento_info): categories and products, subcategories, the
 * comments and the upselling offer. The product rows report quantity changes by the
 * updateitemscount broadcast, which keeps the cart (one entry per unit); a product with options is
 * configured one option group per step. Before checkout it stores the restaurant's payment settings
 * that the checkout screens read, then opens the guest or the registered checkout.
 */
public class MenuRestaurantActivity extends CheckoutBaseActivity implements View.OnClickListener {
    /**
     * 0 shows only the collapsed cart bar. 1 also shows the cart lines and upselling, and makes
     * the next tap on the bar start checkout. refreshCart forces it back to 0 whenever the cart is
     * empty.
     */
    public int cartState = 0;
    /**
     * Index of the option group shown in the product detail. openProductDetail does not reset it,
     * so a caller sets it to 0 first, as onRestaurantLoaded does.
     */
    public int currentStep = 0;

    private String restaurantId;
    private String gps;
    private String promoId;
    private String productId;
    private JSONObject restaurant;
    private JSONObject selectedProduct;
    /**
     * null for a product opened without options, which makes showStep treat the current step as
     * the last one.
     */
    private ItemGroup selectedOptions;
    /**
     * Extras picked so far, one per finished step in step order; it becomes details[0].extras of
     * the added unit.
     */
    private JSONArray chosenExtras;
    /**
     * Each restaurant load and each updateCart replace it with a new list rather than clearing it.
     */
    private ArrayList<JSONObject> cartItems = new ArrayList<>();
    private List<Product> upsellingItems = new ArrayList<>();
    private JSONArray upsellingSource = new JSONArray();
    private JSONArray campaigns;
    private DiscountManager discountManager;
    private MenuExpandableListAdapter menuAdapter;
    private UpsellingAdapter upsellingAdapter;
    private JSONObject currency;
    private View header;
    private TextView subcategoryTitle;

    /**
     * DATA carries the product JSON. ACTION 1 adds a unit and 2 removes one; any other value, or a
     * DATA that cannot be read, changes nothing.
     */
    private BroadcastReceiver itemsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                JSONObject product = new JSONObject(intent.getStringExtra("DATA"));
                if (intent.getIntExtra("ACTION", 0) == 1) {
                    addProductToCart(product);
                } else if (intent.getIntExtra("ACTION", 0) == 2) {
                    removeProductFromCart(product);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu_restaurant);
        try {
            // A missing city config or Currency field leaves an empty object, which every
            // formatMoney call below then receives.
            currency = new JSONObject(settingsPreferences.getString("JSON_INIT_CONFIG_CITY", "")).getJSONObject("Currency");
        } catch (JSONException e) {
            currency = new JSONObject();
        }
        // The header is added while the list still has no adapter, which ListView requires before
        // API 19; the adapter is set only in onRestaurantLoaded.
        header = getLayoutInflater().inflate(R.layout.header_restaurant_menu, null);
        ((ExpandableListView) findViewById(R.id.list_menu)).addHeaderView(header);
        header.findViewById(R.id.restaurant_info).setOnClickListener(this);
        subcategoryTitle = (TextView) findViewById(R.id.lab_subcategory_title);
        findViewById(R.id.layout_cart).setOnClickListener(this);
        findViewById(R.id.but_detail_next).setOnClickListener(this);
        upsellingAdapter = new UpsellingAdapter(this, R.layout.upselling_list_item, upsellingItems);
        ((ListView) findViewById(R.id.list_upselling)).setAdapter(upsellingAdapter);

        // Registered here and unregistered in onDestroy, so product rows can report changes for
        // the activity's whole life.
        IntentFilter filter = new IntentFilter("com.mivirel.android.domicilios.action.updateitemscount");
        // The flag overload exists from API 33; RECEIVER_NOT_EXPORTED accepts only broadcasts sent
        // from inside this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(itemsReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(itemsReceiver, filter);
        }
        // Runs last because an already loaded restaurant fills the header, lists and cart views
        // straight away.
        readIntent(getIntent());
    }

    /**
     * The restaurant comes as an id (restaurant_id) or already loaded (Establecimiento, the reply of
     * get_establecimiento_info); a promotion (FROM_PROMO, promo_id) is sent with the request, and a
     * product (FROM_PRODUCT, product_id, or the product_express JSON) is opened once the menu is there.
     */
    private void readIntent(Intent intent) {
        gps = intent.getStringExtra("gps") != null ? intent.getStringExtra("gps") : settingsPreferences.getString("gps", "");
        restaurantId = intent.getStringExtra("restaurant_id");
        // promo_id counts only when FROM_PROMO is true; otherwise no promotion goes with the
        // request.
        promoId = intent.getBooleanExtra("FROM_PROMO", false) ? intent.getStringExtra("promo_id") : null;
        productId = intent.getBooleanExtra("FROM_PRODUCT", false) ? intent.getStringExtra("product_id") : null;
        // product_express overrides product_id. An express JSON without an id gives an empty id,
        // which matches no product.
        if (intent.getStringExtra("product_express") != null) {
            try {
                productId = new JSONObject(intent.getStringExtra("product_express")).optString("id");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        JSONObject loaded = null;
        if (intent.getStringExtra("Establecimiento") != null) {
            try {
                loaded = new JSONObject(intent.getStringExtra("Establecimiento"));
                // A missing inner id keeps the value taken from the restaurant_id extra.
                restaurantId = loaded.getJSONObject("Establecimiento").optString("id", restaurantId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The intent JSON is used directly only when it already includes the Menu; otherwise the
        // menu is fetched with the id worked out above.
        if (loaded != null && loaded.has("Menu")) {
            onRestaurantLoaded(loaded);
        } else {
            loadRestaurant();
        }
    }

    private void loadRestaurant() {
        progressDialog.setMessage(getString(R.string.msg_loading));
        progressDialog.show();
        RestaurantInfoTask task = new RestaurantInfoTask(this);
        // Task parameters in order: restaurant id, saved user (default "0"), gps, destacado extra
        // (default "0") and promotion id (default empty).
        String[] params = {restaurantId, settingsPreferences.getString("User", "0"), gps,
                getIntent().getStringExtra("destacado") != null ? getIntent().getStringExtra("destacado") : "0",
                promoId != null ? promoId : ""};
        AsyncTaskInstrumentation.execute(task, params);
    }

    @Override
    protected ScreenName getScreenName() {
        return ScreenName.products_list;
    }

    @Override
    public void onDataChanged(Object data, String operation, int status) {
        // Only the get_establecimiento_info reply is handled. Status 1 means success; any other
        // status shows a toast and closes the screen.
        if (operation.equalsIgnoreCase("get_establecimiento_info")) {
            progressDialog.dismiss();
            if (status == 1) {
                onRestaurantLoaded((JSONObject) data);
            } else {
                Toast.makeText(this, R.string.msg_error_loading_delivery, Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    private void onRestaurantLoaded(JSONObject data) {
        try {
            restaurant = data.getJSONObject("Establecimiento");
            // getString treats a missing id as an error, which the catch below turns into a toast
            // and closes the screen.
            restaurantId = restaurant.getString("id");
            AppConfig.setRestaurant(restaurant);
            // The local cart starts empty on every load, including the reload after result 18, so
            // its units do not carry over between restaurants.
            CartStore.reset();
            CartStore.setRestaurant(restaurant);
            cartItems = new ArrayList<>();
            campaigns = data.optJSONArray("Campanias");
            // the user's saved cards, each with its bank campaigns, as the registered checkout lists them
            AppConfig.loadCards(campaigns);
            // Each load gets a new DiscountManager, which takes the Descuentos first and then the
            // campaigns; openCheckout passes it on as an extra.
            discountManager = new DiscountManager();
            discountManager.loadDiscounts(data.optJSONArray("Descuentos"));
            discountManager.loadCampaigns(campaigns);
            fillHeader(restaurant);
            // Menu is required: without it getJSONArray throws and the screen closes. The
            // restaurant's descuento defaults to "0".
            menuAdapter = new MenuExpandableListAdapter(getLayoutInflater(), data.getJSONArray("Menu"),
                    restaurant.toString(), restaurant.optString("descuento", "0"), settingsPreferences, this);
            ((ExpandableListView) findViewById(R.id.list_menu)).setAdapter(menuAdapter);
            ((ListView) findViewById(R.id.list_comments)).setAdapter(
                    new CommentAdapter(data.optJSONArray("Comentarios") != null ? data.getJSONArray("Comentarios") : new JSONArray(), this));
            upsellingSource = data.optJSONArray("Upselling") != null ? data.getJSONArray("Upselling") : new JSONArray();
            updateUpselling();
            refreshCart();
            // The product opens only when it is found among the menu's product rows. opciones
            // equal to 1 means the product has options, so an opciones of 0 or a missing one gives
            // noOptions true and a single-step detail.
            JSONObject product = productId != null ? findProduct(productId) : null;
            if (product != null) {
                currentStep = 0;
                setSelectedProduct(product);
                openProductDetail(product.toString(), product.optInt("opciones") != 1, true);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.msg_error_loading_delivery, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * The header of the menu, as DeepLinkOrPushResultActivity fills the same layout: payment
     * methods, delivery fee (the fee formula at 0 when there is one), time, minimum and rating (as the
     * list, hidden when the restaurant turns its rating off).
     */
    private void fillHeader(JSONObject info) throws JSONException {
        String methods = info.optString("metodos_de_pago");
        header.findViewById(R.id.img_bono).setVisibility(methods.contains("Bono") ? View.VISIBLE : View.GONE);
        header.findViewById(R.id.img_tarjeta).setVisibility(methods.contains("Tarjeta") ? View.VISIBLE : View.GONE);
        header.findViewById(R.id.img_plata).setVisibility(methods.contains("Efectivo") ? View.VISIBLE : View.GONE);
        // Without a formula the flat tarifa_domicilio is shown: "3500" gives 3500.0 and an empty
        // value gives 0. getDeliveryFee makes the same choice with the real subtotal, so the
        // header and the cart can show different fees.
        double fee = info.optString("funcion_domicilio").isEmpty()
                ? parseAmount(info.optString("tarifa_domicilio"))
                : DeliveryFeeUtils.evaluate(0, info.getString("funcion_domicilio"));
        ((TextView) header.findViewById(R.id.lab_costo_domicilio)).setText(DeliveryUtils.formatMoney(fee, currency));
        ((TextView) header.findViewById(R.id.lab_name)).setText(info.getString("nombre"));
        ((TextView) header.findViewById(R.id.lab_tiempo_entrega)).setText(info.optString("tiempo_domicilio") + " min aprox");
        ((TextView) header.findViewById(R.id.lab_pedido_minimo)).setText(
                DeliveryUtils.formatMoney(parseAmount(info.optString("pedido_minimo")), currency));
        ((RatingBar) header.findViewById(R.id.rating)).setRating((float) info.optDouble("rating", 0));
        // habilita_rating defaults to true; INVISIBLE keeps the bar's space in the layout, unlike
        // GONE.
        header.findViewById(R.id.rating).setVisibility(info.optBoolean("habilita_rating", true) ? View.VISIBLE : View.INVISIBLE);
        // Any failure with the logo, including a missing logo_path, is only logged, so the rest of
        // the header stays filled.
        try {
            Picasso.with(this).load(info.getString("logo_path")).placeholder(R.drawable.placeholder2)
                    .error(R.drawable.placeholder2).into((ImageView) header.findViewById(R.id.img_logo));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Empty or non-numeric text counts as 0: "12.5" gives 12.5 and "abc" gives 0.
     */
    private static double parseAmount(String amount) {
        try {
            return amount.isEmpty() ? 0 : Double.parseDouble(amount);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Walks every group's children in order and returns the first product row whose id matches.
     * Subcategory rows with that id are skipped, and no match gives null. menuAdapter must already
     * be set.
     */
    private JSONObject findProduct(String id) {
        for (int g = 0; g < menuAdapter.getGroupCount(); g++) {
            for (int c = 0; c < menuAdapter.getChildrenCount(g); c++) {
                JSONObject product = menuAdapter.getChildData(g, c);
                if (id.equals(product.optString("id")) && !product.optBoolean("isSubcategory")) {
                    return product;
                }
            }
        }
        return null;
    }

    /**
     * Asked before a unit is added: false when the product's restringir limit (0 = none) is
     * reached, and the adapter then shows MaxProductReachDialog.
     */
    public boolean updateProductQuantity(JSONObject product, boolean increase) {
        // The limit goes through parseAmount and an int cast: "3" gives 3, "2.9" gives 2, and text
        // gives 0, which means no limit. A decrease is always allowed; with a limit of 3, a
        // QUANTITY of 2 allows one more unit and 3 does not.
        int limit = (int) parseAmount(product.optString("restringir", "0"));
        return !increase || limit <= 0 || product.optInt("QUANTITY", 0) < limit;
    }

    /**
     * One cart entry per unit, with its price plus its extras as total and its chosen extras as
     * details[0].extras; the checkout screens send these entries as the order's items. A product
     * the menu marked aplica_descuento costs its price less the restaurant's percent off.
     */
    public void addProductToCart(JSONObject product) {
        try {
            // The unit is a copy made through the JSON text, so changes to it leave the caller's
            // product untouched.
            JSONObject unit = new JSONObject(product.toString());
            // A unit without details gets an empty extras list, so the loop below and the checkout
            // can always read details[0].extras.
            if (!unit.has("details")) {
                unit.put("details", new JSONArray().put(new JSONObject().put("extras", new JSONArray())));
            }
            double total = parseAmount(unit.optString("precio", "0"));
            if (unit.optBoolean("aplica_descuento")) {
                // The percent applies to the base price only. precio 10000 with descuento 20 gives
                // 8000; extras are then added at full price, so one extra of 1500 makes the total
                // 9500.
                total = total * (1 - parseAmount(restaurant.optString("descuento", "0")) / 100);
            }
            JSONArray extras = unit.getJSONArray("details").getJSONObject(0).getJSONArray("extras");
            for (int i = 0; i < extras.length(); i++) {
                total += parseAmount(extras.getJSONObject(i).optString("precio", "0"));
            }
            unit.put("total", total);
            cartItems.add(unit);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        refreshCart();
    }

    /**
     * Scans from the end, so the most recent unit with that id is removed. Only one unit goes;
     * with no match the cart stays as it was but is still redrawn.
     */
    private void removeProductFromCart(JSONObject product) {
        for (int i = cartItems.size() - 1; i >= 0; i--) {
            if (cartItems.get(i).optString("id").equals(product.optString("id"))) {
                cartItems.remove(i);
                break;
            }
        }
        refreshCart();
    }

    /**
     * The cart in the form updateCart reads back. total is the subtotal plus the delivery fee for
     * that subtotal: 20000 with a flat fee of 3000 gives 23000.
     */
    public JSONObject getCartJson() {
        JSONObject cart = new JSONObject();
        try {
            double subtotal = getSubtotal();
            cart.put("items", new JSONArray(cartItems));
            cart.put("subtotal", subtotal);
            cart.put("domicilio", getDeliveryFee(subtotal));
            cart.put("total", subtotal + getDeliveryFee(subtotal));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return cart;
    }

    /**
     * Takes the cart back from its JSON (getCartJson) after an upselling product was added.
     * lastUnit is true when that product is used up: its row slides out by itself
     * (UpsellingAdapter), so the upselling list is not rebuilt here. showCart keeps the cart open.
     */
    public void updateCart(String cartJson, boolean lastUnit, boolean showCart) {
        try {
            // If cartJson cannot be read, the old cart stays in place. If an entry part way
            // through cannot be read, only the entries before it are kept.
            JSONArray items = new JSONObject(cartJson).getJSONArray("items");
            cartItems = new ArrayList<>();
            for (int i = 0; i < items.length(); i++) {
                cartItems.add(items.getJSONObject(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (showCart) {
            cartState = 1;
        }
        refreshCart();
    }

    /**
     * The upselling offer: the restaurant's Upselling products, each until its cantidad is used;
     * a product is marked unavailable when the next tap takes its last unit.
     */
    public void updateUpselling() {
        // Products are built from upsellingSource only while the list is empty; later calls just
        // recompute availability from each product's clicks.
        if (upsellingItems.isEmpty()) {
            for (int i = 0; i < upsellingSource.length(); i++) {
                JSONObject item = upsellingSource.optJSONObject(i);
                // cantidad defaults to 1. The Product carries the image URL as its code, the whole
                // item JSON as its category and the item's CATEGORY as its notes.
                Product product = new Product(item.optLong("id"), item.optString("nombre"), item.optInt("cantidad", 1));
                product.setPrice(parseAmount(item.optString("precio", "0")));
                product.setCode(item.optString("img_url"));
                product.setCategory(item.toString());
                product.setNotes(item.optString("CATEGORY"));
                upsellingItems.add(product);
            }
        }
        for (Product product : upsellingItems) {
            // With quantity 3, clicks of 0 and 1 leave it available and 2 does not; with quantity
            // 1 it is unavailable from the start.
            product.setAvailable(product.getClicks() + 1 < product.getQuantity());
        }
        upsellingAdapter.notifyDataSetChanged();
        // The panel is shown whenever any upselling product exists, available or not.
        showUpselling(!upsellingItems.isEmpty());
    }

    public void showUpselling(boolean show) {
        findViewById(R.id.layout_upselling).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Sums the total that addProductToCart stored on each unit; a unit without a total adds 0.
     */
    private double getSubtotal() {
        double subtotal = 0;
        for (JSONObject unit : cartItems) {
            subtotal += unit.optDouble("total", 0);
        }
        return subtotal;
    }

    /** A pick-up restaurant (para_llevar) delivers nothing, so its fee is 0. */
    private double getDeliveryFee(double subtotal) {
        // A restaurant not yet loaded also gives 0.
        if (restaurant == null || restaurant.optBoolean("para_llevar")) return 0;
        String function = restaurant.optString("funcion_domicilio");
        // A formula is evaluated with the actual subtotal; without one, the flat tarifa_domicilio
        // applies whatever the subtotal.
        return function.isEmpty() ? parseAmount(restaurant.optString("tarifa_domicilio")) : DeliveryFeeUtils.evaluate(subtotal, function);
    }

    /**
     * The cart bar shows the units and the subtotal; state 1 also shows the cart's lines and the
     * upselling offer, and the bar then leads to checkout.
     */
    private void refreshCart() {
        ((TextView) findViewById(R.id.lab_cart_count)).setText(String.valueOf(cartItems.size()));
        ((TextView) findViewById(R.id.lab_cart_total)).setText(DeliveryUtils.formatMoney(getSubtotal(), currency));
        // An empty cart hides the bar and drops back to state 0, so the next unit shows a
        // collapsed bar.
        findViewById(R.id.layout_cart).setVisibility(cartItems.isEmpty() ? View.GONE : View.VISIBLE);
        if (cartItems.isEmpty()) cartState = 0;
        // Each refresh rebuilds the lines with a new adapter. A unit named Pizza with
        // readable_extras "Grande, Queso" shows as Pizza (Grande, Queso) followed by its price.
        // readable_extras is set by onDetailNext, so a unit without it shows only its name and
        // price.
        List<String> lines = new ArrayList<>();
        for (JSONObject unit : cartItems) {
            String extras = unit.optString("readable_extras");
            lines.add(unit.optString("nombre") + (extras.isEmpty() ? "" : " (" + extras + ")") + "  "
                    + DeliveryUtils.formatMoney(unit.optDouble("total", 0), currency));
        }
        ((ListView) findViewById(R.id.list_cart_items)).setAdapter(
                new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, lines));
        // The detail panel and the bar's label both follow cartState: the label reads continue in
        // state 1 and see order in state 0.
        findViewById(R.id.layout_cart_detail).setVisibility(cartState == 1 ? View.VISIBLE : View.GONE);
        ((TextView) findViewById(R.id.lab_cart_action)).setText(cartState == 1 ? R.string.text_continue : R.string.see_order);
    }

    public TextView getSubcategoryTitle() {
        return subcategoryTitle;
    }

    /**
     * A subcategory row opens its products (ProductAdapter) over the menu.
     */
    public void showSubcategory(String json) {
        try {
            // A subcategory without Productos shows an empty list; onBackPressed hides this layout
            // and brings the menu back.
            JSONObject subcategory = new JSONObject(json);
            JSONArray products = subcategory.optJSONArray("Productos") != null ? subcategory.getJSONArray("Productos") : new JSONArray();
            ((ListView) findViewById(R.id.list_subcategory_products)).setAdapter(
                    new ProductAdapter(getLayoutInflater(), products, subcategory, settingsPreferences, this));
            ((View) subcategoryTitle.getParent()).setVisibility(View.VISIBLE);
            findViewById(R.id.layout_subcategory).setVisibility(View.VISIBLE);
            findViewById(R.id.list_menu).setVisibility(View.GONE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Must be called before the detail's next button is used, since onDetailNext reads the extras
     * from this object and raises its QUANTITY.
     */
    public void setSelectedProduct(JSONObject product) {
        selectedProduct = product;
    }

    public JSONObject getSelectedProduct() {
        return selectedProduct;
    }

    /**
     * The product's detail: without options one unit is added; with options (GruposExtras) each
     * group is one step (currentStep) where one option is chosen, and the last step adds the unit
     * with the chosen extras. fromLink marks a product opened from a link, a promotion or the
     * express list rather than from its menu row.
     */
    public void openProductDetail(String productJson, boolean noOptions, boolean fromLink) {
        try {
            JSONObject product = new JSONObject(productJson);
            Logger.debug("LOG DELIVERY", "product detail " + product.optString("id") + " linked " + fromLink);
            ((TextView) findViewById(R.id.lab_detail_name)).setText(product.getString("nombre"));
            ((TextView) findViewById(R.id.lab_detail_description)).setText(product.optString("descripcion"));
            ((TextView) findViewById(R.id.lab_detail_price)).setText(
                    DeliveryUtils.formatMoney(parseAmount(product.optString("precio", "0")), currency));
            // noOptions leaves selectedOptions null, so the first tap on next adds the unit;
            // otherwise the groups come from GruposExtras.
            selectedOptions = noOptions ? null : buildOptions(product);
            chosenExtras = new JSONArray();
            showStep();
            findViewById(R.id.layout_product_detail).setVisibility(View.VISIBLE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The first extra of each group starts selected, so each step with extras opens with a choice
     * checked. A product without GruposExtras gives zero groups, which showStep treats as already
     * on the last step.
     */
    private ItemGroup buildOptions(JSONObject product) {
        final String title = product.optString("nombre");
        final List<OptionGroup> groups = new ArrayList<>();
        JSONArray source = product.optJSONArray("GruposExtras") != null ? product.optJSONArray("GruposExtras") : new JSONArray();
        for (int g = 0; g < source.length(); g++) {
            JSONObject group = source.optJSONObject(g);
            JSONArray extras = group.optJSONArray("Extras") != null ? group.optJSONArray("Extras") : new JSONArray();
            List<Option> options = new ArrayList<>();
            for (int i = 0; i < extras.length(); i++) {
                options.add(Option.of(extras.optJSONObject(i).optString("nombre"), i == 0));
            }
            groups.add(new ProductOptionGroup(group.optString("nombre"), options));
        }
        return new ProductItemGroup(title, groups);
    }

    private void showStep() {
        RadioGroup choices = (RadioGroup) findViewById(R.id.layout_detail_options);
        choices.removeAllViews();
        // With 3 groups, the button reads next step on steps 0 and 1 and add on step 2; without
        // options the first step is already the last.
        boolean lastStep = selectedOptions == null || currentStep >= selectedOptions.getOptionGroups().size() - 1;
        // Past the last group, or without options, the step label is cleared and no choices are
        // shown.
        if (selectedOptions != null && currentStep < selectedOptions.getOptionGroups().size()) {
            OptionGroup group = selectedOptions.getOptionGroups().get(currentStep);
            ((TextView) findViewById(R.id.lab_detail_step)).setText(group.getName());
            for (int i = 0; i < group.getOptions().size(); i++) {
                RadioButton button = new RadioButton(this);
                // Ids start at 1, and onDetailNext subtracts 1 to get the extra's index in the
                // group's Extras.
                button.setId(i + 1);
                button.setText(group.getOptions().get(i).getValue());
                choices.addView(button);
                if (group.getOptions().get(i).isSelected()) choices.check(i + 1);
            }
        } else {
            ((TextView) findViewById(R.id.lab_detail_step)).setText("");
        }
        ((TextView) findViewById(R.id.but_detail_next)).setText(lastStep ? R.string.add : R.string.next_step);
    }

    /**
     * Keeps the option of the current step; after the last step the unit goes to the cart.
     */
    private void onDetailNext() throws JSONException {
        // The checked id minus 1 indexes the same group's raw Extras in selectedProduct, and a
        // copy of that extra is kept. Every step before the last ends here by moving to the next
        // step.
        if (selectedOptions != null && currentStep < selectedOptions.getOptionGroups().size()) {
            int checked = ((RadioGroup) findViewById(R.id.layout_detail_options)).getCheckedRadioButtonId();
            JSONObject group = selectedProduct.getJSONArray("GruposExtras").getJSONObject(currentStep);
            chosenExtras.put(new JSONObject(group.getJSONArray("Extras").getJSONObject(checked - 1).toString()));
            if (currentStep < selectedOptions.getOptionGroups().size() - 1) {
                currentStep++;
                showStep();
                return;
            }
        }
        // The restringir limit is checked only after all options are chosen; on refusal the detail
        // stays open.
        if (!updateProductQuantity(selectedProduct, true)) {
            Toast.makeText(this, getString(R.string.text_max_product_reach_1) + " " + selectedProduct.optString("restringir"), Toast.LENGTH_SHORT).show();
            return;
        }
        // The unit is copied before QUANTITY rises below, so it carries the count from before this
        // add.
        JSONObject unit = new JSONObject(selectedProduct.toString());
        StringBuilder readable = new StringBuilder();
        for (int i = 0; i < chosenExtras.length(); i++) {
            readable.append(i == 0 ? "" : ", ").append(chosenExtras.getJSONObject(i).optString("nombre"));
        }
        unit.put("readable_extras", readable.toString());
        unit.put("details", new JSONArray().put(new JSONObject().put("extras", chosenExtras)));
        // QUANTITY grows on selectedProduct itself, so the next updateProductQuantity check on it
        // sees the new count.
        selectedProduct.put("QUANTITY", selectedProduct.optInt("QUANTITY", 0) + 1);
        addProductToCart(unit);
        // The adapter is null until a restaurant has loaded.
        if (menuAdapter != null) menuAdapter.notifyDataSetChanged();
        findViewById(R.id.layout_product_detail).setVisibility(View.GONE);
    }

    /**
     * The checkout screens read the restaurant's payment settings from the settings; the extras
     * carry the cart and its totals. A guest goes to CheckoutGuestActivity, a logged-in user to
     * CheckoutRegisterActivity.
     */
    private void openCheckout() {
        // Payment settings go to preferences before the checkout starts, since the checkout
        // screens read them from there. CartStore gets the same units as the ITEMS extra.
        storeRestaurantConfig();
        CartStore.setCartItems(cartItems);
        double subtotal = getSubtotal();
        double delivery = getDeliveryFee(subtotal);
        // IS_GUEST defaults to true, so an unset flag leads to the guest checkout.
        Class<?> checkout = settingsPreferences.getBoolean("IS_GUEST", true) ? CheckoutGuestActivity.class : CheckoutRegisterActivity.class;
        Intent intent = new Intent(this, checkout);
        intent.putExtra("takeout", restaurant.optBoolean("para_llevar", false));
        intent.putExtra("id_establecimiento", restaurantId);
        intent.putExtra("establecimiento_id", restaurantId);
        intent.putExtra("destacado", getIntent().getStringExtra("destacado") != null ? getIntent().getStringExtra("destacado") : "0");
        intent.putExtra("Campaigns", campaigns != null ? campaigns.toString() : "[]");
        intent.putExtra("DiscountManager", discountManager);
        intent.putExtra("metodos_de_pago", restaurant.optString("metodos_de_pago"));
        intent.putExtra("subtotal", subtotal);
        intent.putExtra("domicilio", delivery);
        intent.putExtra("total", subtotal + delivery);
        intent.putExtra("nombre_establecimiento", restaurant.optString("nombre"));
        intent.putExtra("ITEMS", new JSONArray(cartItems).toString());
        intent.putExtra("ITEMS_COUNT", cartItems.size());
        intent.putExtra("funcion_domicilio", restaurant.optString("funcion_domicilio"));
        intent.putExtra("gps", gps);
        intent.putExtra("address", getIntent().getStringExtra("address") != null ? getIntent().getStringExtra("address") : "");
        intent.putExtra("categorias", restaurant.optString("categorias"));
        // Request 15; onActivityResult handles the checkout's result codes.
        startActivityForResult(intent, 15);
    }

    private void storeRestaurantConfig() {
        // commit writes synchronously, so the values are stored before the checkout activity is
        // created.
        settingsPreferences.edit()
                .putString("JSON_CONFIG_RESTAURANT_ONLINE_PAY", formJson("formulario_pago_online"))
                .putString("JSON_CONFIG_RESTAURANT_HOME_PAY", formJson("formulario_pago_casa"))
                .putString("JSON_CONFIG_RESTAURANT_COUPON", formJson("formulario_cupon"))
                .putString("JSON_CONFIG_RESTAURANT_CHECKOUT", formJson("formulario_checkout"))
                .putString("JSON_CONFIG_LOGO_PAY_ONLINE", restaurant.optString("logo_pago_online"))
                .putBoolean("pago_online", restaurant.optBoolean("pago_online"))
                .putBoolean("pago_casa", restaurant.optBoolean("pago_casa"))
                .putBoolean("couponOnlinePayment", restaurant.optBoolean("cupon_pago_online"))
                .putBoolean("couponInHousePayment", restaurant.optBoolean("cupon_pago_casa"))
                .commit();
    }

    private String formJson(String name) {
        // A missing form array is stored as the text of an empty array.
        return restaurant.optJSONArray(name) != null ? restaurant.optJSONArray(name).toString() : "[]";
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.restaurant_info:
                findViewById(R.id.list_comments).setVisibility(View.VISIBLE);
                findViewById(R.id.list_menu).setVisibility(View.GONE);
                break;
            case R.id.layout_cart:
                // The first tap expands the cart and the second opens checkout.
                if (cartState == 1) {
                    openCheckout();
                } else {
                    cartState = 1;
                    refreshCart();
                }
                break;
            case R.id.but_detail_next:
                try {
                    onDetailNext();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Each Back press closes one layer: the product detail, then the subcategory or comments,
        // then the expanded cart, and only then the screen.
        if (findViewById(R.id.layout_product_detail).getVisibility() == View.VISIBLE) {
            findViewById(R.id.layout_product_detail).setVisibility(View.GONE);
        } else if (findViewById(R.id.layout_subcategory).getVisibility() == View.VISIBLE
                || findViewById(R.id.list_comments).getVisibility() == View.VISIBLE) {
            findViewById(R.id.layout_subcategory).setVisibility(View.GONE);
            findViewById(R.id.list_comments).setVisibility(View.GONE);
            findViewById(R.id.list_menu).setVisibility(View.VISIBLE);
            if (menuAdapter != null) menuAdapter.notifyDataSetChanged();
        } else if (cartState == 1) {
            cartState = 0;
            refreshCart();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * 6: the guest logged in, the data is the registered checkout's intent. 17: the checkout sent
     * the user back to the list (CAME_FROM_REDIRECT_CHECKOUT); 18: to another restaurant's menu.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The returned intent is launched as it is with request 15 again, so its result also
        // arrives here.
        if (resultCode == 6 && data != null) {
            startActivityForResult(data, 15);
        } else if (resultCode == 17) {
            setResult(17);
            finish();
        } else if (resultCode == 18 && data != null) {
            // The new restaurant loads with no promotion and no product to open, and
            // onRestaurantLoaded starts its cart empty.
            gps = data.getStringExtra("gps");
            restaurantId = data.getStringExtra("restaurant_id");
            promoId = null;
            productId = null;
            loadRestaurant();
        }
    }

    @Override
    protected void onDestroy() {
        // Matches the registration in onCreate.
        unregisterReceiver(itemsReceiver);
        super.onDestroy();
    }

    /**
     * The options of the product being configured: its name and its extra groups.
     */
    private static class ProductItemGroup extends ItemGroup {
        /**
         * Written to a parcel as the title followed by the groups, each written by its own
         * writeToParcel.
         */
        private final String title;
        private final List<OptionGroup> groups;

        ProductItemGroup(String title, List<OptionGroup> groups) {
            this.title = title;
            this.groups = groups;
        }

        @Override
        public String getTitle() {
            return title;
        }

        @Override
        public List<OptionGroup> getOptionGroups() {
            return groups;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(title);
            dest.writeTypedList(groups);
        }
    }

    /**
     * Written to a parcel as its name, then each option's value; whether an option is selected is
     * not written.
     */
    private static class ProductOptionGroup extends OptionGroup {
        private final String name;
        private final List<Option> options;

        ProductOptionGroup(String name, List<Option> options) {
            this.name = name;
            this.options = options;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public List<Option> getOptions() {
            return options;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(name);
            for (Option option : options) {
                dest.writeString(option.getValue());
            }
        }
    }
}
