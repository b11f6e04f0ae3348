/*
 * Lists the app's screens, each tagged with a type string that trackScreen sends as screenType
 * alongside name() as screenName. Many constants share one type: login, order_history,
 * remember_password, user_account and registration all report "user_account".
 */
package com.mivirel.android.domiciliosbogota.screen;

public enum ScreenName
{
    splash("splash"),
    home("home"),
    chat("company_content"),
    login("user_account"),
    deep_link("landing"),
    order_history("user_account"),
    change_location("other"),
    change_country ("other"),
    change_city ("other"),
    map_location ("other"),
    // list screens
    restaurant_list ("shop_list"),
    promotion_list ("promo_list"),
    products_list ("shop_details"),
    product_details ("product_details"),
    category_details ("shop_details"),
    // cart > checkout flow
    cart ("cart"),
    checkout ("checkout"),
    order_confirmation ("order_confirmation"),
    order_delay ("order_confirmation"),
    order_Detail ("order_confirmation"),
    order_rejected ("order_confirmation"),
    order_pending ("order_confirmation"),

    remember_password ("user_account"),

    feedback ("other"),
    voucher_pay_online ("other"),

    user_account ("user_account"),
    company_content ("company_content"),
    registration("user_account");

    private String type;

    ScreenName(final String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /**
     * Used in trackScreen's log line; chat gives "screenName='chat',
     * screenType='company_content'".
     */
    @Override
    public String toString() {
        return "screenName='" + name() + "'" + ", "
                + "screenType='" + type + "'";
    }
}
