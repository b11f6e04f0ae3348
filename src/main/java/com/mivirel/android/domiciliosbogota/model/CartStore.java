/*
 * Static, process-wide cart and checkout state: delivery address, user, order, coupon, payment,
 * extras, restaurant, currency and cart items. setOrder derives productList, product maps built
 * with the tag manager's DataLayer.mapOf, from the order's establishment items. buildItemsPayload
 * and buildCartPayload turn order items or cart items into product payloads carrying the current
 * currency, so that value must be set before building. The constructor and reset() put fields back
 * to empty values, but reset() leaves loading as it is and neither touches itemsPayload.
 */
package com.mivirel.android.domiciliosbogota.model;

import com.google.android.gms.tagmanager.DataLayer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CartStore {

    private static boolean takeout;
    private static JSONObject address, user, order, coupon, payment, extras, restaurant;
    private static List<Map<String, Object>> productList;
    /**
     * Holds the last result of buildItemsPayload; neither the constructor nor reset() clears it.
     */
    private static JSONArray itemsPayload;
    private static String currency;
    private static ArrayList<JSONObject> cartItems;
    /**
     * Changed only by the constructor and setLoading; reset() leaves it as it is.
     */
    private static boolean loading;

    public CartStore() {
        takeout = false;
        address = new JSONObject();
        user = new JSONObject();
        order = new JSONObject();
        coupon = new JSONObject();
        payment = new JSONObject();
        extras = new JSONObject();
        productList = new ArrayList<>();
        currency = "";
        restaurant = new JSONObject();
        cartItems = new ArrayList<>();
        loading = false;
    }

    public static void setTakeout(boolean takeout) {
        CartStore.takeout = takeout;
    }

    public static JSONObject getAddress() {
        return address;
    }

    public static void setAddress(JSONObject address) {
        CartStore.address = address;
    }

    public static void setUser(JSONObject user) {
        CartStore.user = user;
    }

    public static JSONObject getOrder() {
        return order;
    }

    /**
     * Rebuilds productList on every call, from the "items" array of the order's "establecimiento";
     * an order without them gives an empty list.
     */
    public static void setOrder(JSONObject order) {
        CartStore.order = order;
        try {
            buildProductList();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static JSONObject getCoupon() {
        return coupon;
    }

    public static String getCouponSummary() throws JSONException {
        String couponStatus = "";
        // Returns an empty string when the coupon has no "cod_cupon"; otherwise returns a JSON
        // string with the code, the kind of benefit and the raw discount.
        if ( ! coupon.optString("cod_cupon", "").isEmpty() ) {
            // A "discount" that does not parse as a number throws NumberFormatException here.
            boolean hasDiscount = (coupon.has("discount") && Double.parseDouble(coupon.optString("discount")) > 0);
            boolean hasProducts = (coupon.has("productos") && coupon.getJSONArray("productos").length() > 0);
            // Both present gives "discount/products", and neither gives an empty type. For
            // example, cod_cupon "A1", discount "5" and no productos yield
            // {"id":"A1","type":"discount","value":"5"}.
            String discountType = (hasDiscount && !hasProducts ? "discount" :
                    !hasDiscount && hasProducts ? "products" :
                            (hasDiscount && hasProducts ? "discount/products" : ""));
            couponStatus = new JSONObject().put("id", coupon.optString("cod_cupon"))
                    .put("type", discountType)
                    .put("value", coupon.optString("discount")).toString();
        }
        return couponStatus;
    }

    public static void setCoupon(JSONObject coupon) {
        CartStore.coupon = coupon;
    }

    public static JSONObject getPayment() {
        return payment;
    }

    public static void setPayment(JSONObject payment) {
        CartStore.payment = payment;
    }

    public static List<Map<String, Object>> getProductList() {
        return productList;
    }

    private static void buildProductList() throws JSONException {
        productList = new ArrayList<Map<String, Object>>();
        JSONArray items = orderItems();
        Map<String, Object> pairs = null;
        for (int i = 0, len = items.length(); i < len; i++) {
            // Each item becomes one map, with "total" as price and the establishment's "nombre" as
            // brand. Example: item {"id":"7","name":"Soup","total":12.5} at "Casa" gives name
            // Soup, id 7, price 12.5, brand Casa, empty category and variant, and quantity 1.
            pairs = DataLayer.mapOf(  "name", items.getJSONObject(i).optString("name", ""),
                                    "id", items.getJSONObject(i).optString("id", ""),
                                    "price", items.getJSONObject(i).optDouble("total", 0.0),
                                    "brand", order.optJSONObject("establecimiento").optString("nombre"),
                                    "category", items.getJSONObject(i).optString("category"),
                                    "variant", "",
                                    "quantity", 1);
            productList.add(pairs);
        }
    }

    public static void setExtras(JSONObject extras) {
        CartStore.extras = extras;
    }

    /** The items of the order's "establecimiento"; an order without them has none. */
    private static JSONArray orderItems() {
        JSONObject store = order.optJSONObject("establecimiento");
        JSONArray items = store == null ? null : store.optJSONArray("items");
        // If either key is missing, a new empty array is returned, so callers loop zero times
        // instead of failing.
        return items == null ? new JSONArray() : items;
    }

    /**
     * Same source as buildProductList, so an order without "establecimiento.items" gives an empty
     * payload.
     */
    public static JSONArray buildItemsPayload() throws JSONException {
        itemsPayload = new JSONArray();
        JSONArray items = orderItems();
        for (int i = 0, len = items.length(); i < len; i++) {
            itemsPayload.put(buildItemPayload(items.getJSONObject(i)));
        }
        return itemsPayload;
    }

    public static void setRestaurant(JSONObject restaurant) {
        CartStore.restaurant = restaurant;
    }

    private static JSONObject buildItemPayload(JSONObject item) throws JSONException {
        JSONObject payload = new JSONObject();
        payload.put("product_id", item.optString("id", ""));
        // Price is the item's "total" turned into a string, 12.5 becoming "12.5", or "0.0" when
        // absent. Quantity is always "1", and currency is whatever setCurrency last stored.
        payload.put("price", ""+item.optDouble("total", 0.0));
        payload.put("currency", currency);
        payload.put("quantity", "1");
        return payload;
    }

    public static void setCurrency(String currency) {
        CartStore.currency = currency;
    }

    public static String getCurrency() {
        return currency;
    }

    public static JSONArray buildCartPayload() throws JSONException {
        JSONArray payload = new JSONArray();
        // cartItems must have been set, by setCartItems, the constructor or reset(), before this
        // runs.
        for (int i = 0; i < cartItems.size(); i++) {
            payload.put(buildItemPayload(cartItems.get(i)));
        }
        return payload;
    }

    public static JSONObject getRestaurant() {
        return restaurant;
    }

    public static void setCartItems(ArrayList<JSONObject> items) {
        cartItems = items;
    }

    public static void setLoading(boolean loading) {
        CartStore.loading = loading;
    }

    public static boolean isLoading() {
        return loading;
    }

    /**
     * Same values as the constructor except that loading is kept, so an in-progress flag survives
     * a cart reset.
     */
    public static void reset() {
        takeout = false;
        address = new JSONObject();
        user = new JSONObject();
        order = new JSONObject();
        coupon = new JSONObject();
        payment = new JSONObject();
        extras = new JSONObject();
        productList = new ArrayList<>();
        currency = "";
        restaurant = new JSONObject();
        cartItems = new ArrayList<>();
    }
}
