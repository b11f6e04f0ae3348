/*
 * Process-wide holder for the signed-in user's profile, session values, server URLs, saved cards
 * and the current restaurant. Every field is static, so all callers read and write the same state,
 * and constructing an AppConfig resets the same fields that clear() does. Until one of them runs,
 * the user and session strings, the card map and the restaurant are null. loggedIn, lastError and
 * versionChecked are left alone by both resets.
 */
package com.mivirel.android.domiciliosbogota.model;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Application globals
 */
public class AppConfig {
    private static String phone;

    public static String getPhone() {
        return phone;
    }

    public static void setPhone(String phone) {
        AppConfig.phone = phone;
    }

    private static String userId;

    public static void setUserId(String userId) {
        AppConfig.userId = userId;
    }

    public static String getUserId() {
        return userId;
    }

    private static String userName;

    public static String getUserName() {
        return userName;
    }

    public static void setUserName(String userName) {
        AppConfig.userName = userName;
    }

    private static String document;

    public static String getDocument() {
        return document;
    }

    public static void setDocument(String document) {
        AppConfig.document = document;
    }

    private static String email;

    public static String getEmail() {
        return email;
    }

    public static void setEmail(String email) {
        AppConfig.email = email;
    }

    private static String gps;

    public static String getGps() {
        return gps;
    }

    public static void setGps(String gps) {
        AppConfig.gps = gps;
    }

    private static String token;
    private static String language;
    // Where the servers are (settings, kept by clear()): the app's API and the geocoder of GeocodeTask.
    public static String apiUrl = "https://food-orders.example/api";
    public static String geocoderUrl = "http://maps.googleapis.com/maps/api/geocode/json";
    public static String orderTotal;

    private static int orderCount;
    private static String oauthVerifier;
    /**
     * Saved cards keyed by their "id" string; loadCards and both resets replace the whole map.
     */
    private static HashMap<String, JSONObject> cardsById;

    private static JSONObject restaurant;

    /**
     * Neither the constructor nor clear() touches this flag, lastError or versionChecked, so these
     * keep their values across a clear().
     */
    private static boolean loggedIn = false;
    private static String lastError = "";

    /**
     * Resets the globals to empty values
     */
    public AppConfig() {
        // Although this is a constructor, it only reassigns static fields, so creating any
        // instance wipes the shared user and session values for the whole app.
        userId = "";
        userName = "";
        document = "";
        email = "";
        gps = "";
        phone = "";
        token = "";
        language = "";
        orderTotal = "";
        orderCount = 0;
        oauthVerifier = "";
        cardsById = new HashMap<>();
        restaurant = new JSONObject();
    }

    public static HashMap<String, JSONObject> getCardsById() {
        return cardsById;
    }

    public static void loadCards(JSONArray items) throws JSONException {
        // A null array leaves the current map untouched.
        if (items == null) return;
        // The map is replaced before the loop, so a card without "id" throws after the earlier
        // cards were added. With duplicate ids the later card wins.
        cardsById = new HashMap<>();
        for (int i = 0, len = items.length(); i < len; i++) {
            JSONObject item = items.getJSONObject(i);
            cardsById.put(item.getString("id"), item);
        }
    }

    public static void setApiUrl(String url) {
        apiUrl = url;
    }

    public static void setOrderTotal(String total) {
        orderTotal = total;
    }

    /**
     * Same resets as the constructor, but callable without creating an instance.
     */
    public static void clear() {
        userId = "";
        userName = "";
        document = "";
        email = "";
        gps = "";
        phone = "";
        token = "";
        language = "";
        orderTotal = "";
        orderCount = 0;
        oauthVerifier = "";
        cardsById = new HashMap<>();
        restaurant = new JSONObject();
    }

    public static int getOrderCount() {
        return orderCount;
    }

    public static void setOrderCount(int orderCount) {
        AppConfig.orderCount = orderCount;
    }

    public static JSONObject getRestaurant() {
        return restaurant;
    }

    public static void setRestaurant(JSONObject restaurant) {
        AppConfig.restaurant = restaurant;
    }

    public static boolean isLoggedIn() {
        return loggedIn;
    }

    public static void setLoggedIn(boolean loggedIn) {
        AppConfig.loggedIn = loggedIn;
    }

    public static void setOauthVerifier(String oauthVerifier) {
        AppConfig.oauthVerifier = oauthVerifier;
    }

    public static String getLastError() {
        return lastError;
    }

    public static void setLastError(String lastError) {
        AppConfig.lastError = lastError;
    }

    private static boolean versionChecked;

    public static void setVersionChecked(boolean versionChecked) {
        AppConfig.versionChecked = versionChecked;
    }
}
