/*
 * Names the Adjust parameter keys that ParamMap accepts. Each constant holds the exact string
 * sent, which can differ from its name: ORDER_NUMBER sends "numero_orden" and USUARIO_ID sends
 * "usuario_id", the same keys trackAdjustEvent writes directly.
 */
package com.mivirel.android.domiciliosbogota.tracking.adjust;

public enum EventParam {
    VENDOR_ID("vendor_id"),

    PRODUCT_ID("product_id"),

    PRODUCT_NAME("product_name"),

    PRODUCTS("products"),

    VENDOR_NAME("vendor_name"),

    PRICE("price"),

    FB_CONTENT_ID("fb_content_id"),

    FB_CONTENT_TYPE("fb_content_type"),

    AVG_VENDOR_RATING("avg_vendor_rating"),

    CUISINE_NAMES("cuisine_names"),

    PAYMENT_METHODS("payment_methods"),

    MENU_NAME("menu_name"),

    LOGIN_TYPE("login_type"),

    VOUCHER("voucher"),

    VENDOR_IDS("vendor_ids"),

    VENDOR_NAMES("vendor_names"),

    CATEGORY("category"),

    FILTER("filter"),
    SORTING("sorting"),
    TRANSACTION_ID("transaction_id"),

    TOTAL_TRANSACTION("total_transaction"),

    NEW_CUSTOMER("new_customer"),

    FB_CURRENCY("fb_currency"),

    RATING("rating"),

    ORDER_NUMBER("numero_orden"),

    USUARIO_ID("usuario_id");


    /**
     * The key string that ParamMap.put writes into the map.
     */
    private final String value;

    EventParam(final String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
