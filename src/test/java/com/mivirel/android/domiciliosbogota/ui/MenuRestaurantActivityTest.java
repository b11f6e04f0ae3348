/*
 * Opens MenuRestaurantActivity for restaurants seeded in the test backend through a GuestSession.
 * It checks product rows, the option steps, quantity limits, subcategory lists, discounts, price
 * formats and products offered by order count. openMenu passes the restaurant id, gps and
 * destacado extras and waits until the list adapter is set, because the menu loads in the
 * background. Checkout is reached by two clicks on the cart bar, and the started intent's ITEMS
 * holds the cart as JSON. Tests that edit the seed do it before calling openMenu.
 */
package com.mivirel.android.domiciliosbogota.ui;

import com.mivirel.android.domiciliosbogota.AppTest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.mivirel.android.domiciliosbogota.model.AppConfig;
import com.mivirel.android.peru.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * J14 against the backend stand-in: a product with option groups is configured step by step in the
 * menu's detail view and reaches checkout with its chosen extras; the + of a product stops at its
 * restringir limit with MaxProductReachDialog and the - stops at 0; a subcategory row opens its
 * product list, whose +/- fill the cart; a restaurant's percent off lowers the price of its
 * discounted groups in the menu (the full price struck through) and the cart; a custom product is
 * offered by the user's order count; the header hides the rating of a restaurant that turns it off.
 */
public class MenuRestaurantActivityTest extends AppTest {
    /**
     * A fresh guest session and backend are set up for each test.
     */
    @Rule
    public final GuestSession session = new GuestSession();

    @Test
    public void productWithOptionsReachesCheckoutWithTheChosenExtras() throws Exception {
        MenuRestaurantActivity menu = openMenu("13");
        ExpandableListView list = menu.findViewById(R.id.list_menu);
        // A null convertView makes the adapter build a fresh row for group 0, child 0.
        View row = list.getExpandableListAdapter().getChildView(0, 0, false, null, list);
        assertEquals("Combo sencillo", text(row, R.id.lab_product_name));
        // Burger Express Sur turns its rating off: no stars in the header, as in the list
        assertEquals(View.INVISIBLE, menu.findViewById(R.id.rating).getVisibility());
        // The product has option groups, so its row hides the + button and is opened by clicking
        // rl_main.
        assertEquals(View.INVISIBLE, row.findViewById(R.id.but_plus).getVisibility());
        row.findViewById(R.id.rl_main).performClick();

        // one step per option group: Bebida, then Acompa\u00f1amiento, then the unit goes to the cart
        RadioGroup choices = menu.findViewById(R.id.layout_detail_options);
        assertEquals("Bebida", text(menu.getWindow().getDecorView(), R.id.lab_detail_step));
        assertEquals("Gaseosa", ((RadioButton) choices.getChildAt(0)).getText().toString());
        // Next is pressed on the first step without a tap, yet two extras reach checkout, so the
        // first option counts as chosen by default.
        menu.findViewById(R.id.but_detail_next).performClick();
        assertEquals("Acompa\u00f1amiento", text(menu.getWindow().getDecorView(), R.id.lab_detail_step));
        choices.getChildAt(0).performClick();
        menu.findViewById(R.id.but_detail_next).performClick();
        // After the last group the detail view closes, and the configured unit is in the cart.
        assertEquals(View.GONE, menu.findViewById(R.id.layout_product_detail).getVisibility());
        assertEquals("1", text(menu.findViewById(R.id.layout_cart), R.id.lab_cart_count));

        // The cart bar is clicked twice; the checkout intent is read after the second click.
        menu.findViewById(R.id.layout_cart).performClick();
        menu.findViewById(R.id.layout_cart).performClick();
        Intent checkout = shadowOf(menu).getNextStartedActivity();
        JSONObject item = new JSONArray(checkout.getStringExtra("ITEMS")).getJSONObject(0);
        JSONArray extras = item.getJSONArray("details").getJSONObject(0).getJSONArray("extras");
        assertEquals("2001", item.getString("id"));
        assertEquals(2, extras.length());
        assertEquals("9001", extras.getJSONObject(0).getString("id"));
        assertEquals("9002", extras.getJSONObject(1).getString("id"));
        // For a one-unit cart the item total and the checkout subtotal agree at 21000.
        assertEquals(21000, item.getDouble("total"), 0);
        assertEquals(21000, checkout.getDoubleExtra("subtotal", 0), 0);
    }

    @Test
    public void quantityStopsAtTheProductLimitAndAtZero() throws Exception {
        MenuRestaurantActivity menu = openMenu("11");
        ExpandableListView list = menu.findViewById(R.id.list_menu);
        View row = list.getExpandableListAdapter().getChildView(0, 1, false, null, list);
        assertEquals("Hamburguesa doble", text(row, R.id.lab_product_name));
        assertEquals(View.VISIBLE, menu.findViewById(R.id.rating).getVisibility());
        for (int i = 0; i < 4; i++) {
            row.findViewById(R.id.but_plus).performClick();
            // idle after each click lets the cart and any dialog update before the next press.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // the fourth unit is over restringir 3: the dialog, and the cart keeps 3
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Solo puedes pedir 3 unidades de este producto", shadowOf(dialog).getMessage().toString());
        // The fourth press is refused, so the row and the cart both stay at 3.
        assertEquals("3", text(row, R.id.lab_product_quantity));
        assertEquals("3", text(menu.findViewById(R.id.layout_cart), R.id.lab_cart_count));

        for (int i = 0; i < 3; i++) {
            row.findViewById(R.id.but_minus).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // At zero the quantity reads "-", the minus button is hidden and the cart bar disappears.
        assertEquals("-", text(row, R.id.lab_product_quantity));
        assertEquals(View.INVISIBLE, row.findViewById(R.id.but_minus).getVisibility());
        assertEquals(View.GONE, menu.findViewById(R.id.layout_cart).getVisibility());
    }

    @Test
    public void subcategoryRowListsItsProductsWhoseCountsGoToTheCart() throws Exception {
        MenuRestaurantActivity menu = openMenu("14");
        ExpandableListView list = menu.findViewById(R.id.list_menu);
        // Group 1's first child is the subcategory row, not a product.
        View row = list.getExpandableListAdapter().getChildView(1, 0, false, null, list);
        assertEquals("Gaseosas", text(row, R.id.lab_product_name));
        row.findViewById(R.id.rl_main).performClick();
        ListView products = menu.findViewById(R.id.list_subcategory_products);
        assertEquals(View.VISIBLE, menu.findViewById(R.id.layout_subcategory).getVisibility());
        assertEquals(2, products.getAdapter().getCount());

        // idle lays out the product list so getChildAt returns rows.
        shadowOf(Looper.getMainLooper()).idle();
        View orange = products.getChildAt(1);
        assertEquals("Gaseosa naranja 1.5 L", text(orange, R.id.lab_product_name));
        for (int id : new int[] {R.id.but_plus, R.id.but_plus, R.id.but_minus}) {
            // performClick works even on hidden views, so isShown checks that each button is
            // really on screen first.
            assertTrue(orange.findViewById(id).isShown());
            orange.findViewById(id).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("1", text(menu.findViewById(R.id.layout_cart), R.id.lab_cart_count));
        // Plus, plus, minus leaves one unit, and its $5.500 uses a dot as the thousands separator.
        assertEquals("$5.500", text(menu.findViewById(R.id.layout_cart), R.id.lab_cart_total));

        // Back closes the subcategory view and shows the menu list again instead of leaving.
        menu.onBackPressed();
        assertEquals(View.GONE, menu.findViewById(R.id.layout_subcategory).getVisibility());
        assertEquals(View.VISIBLE, list.getVisibility());
        menu.findViewById(R.id.layout_cart).performClick();
        menu.findViewById(R.id.layout_cart).performClick();
        JSONArray items = new JSONArray(shadowOf(menu).getNextStartedActivity().getStringExtra("ITEMS"));
        assertEquals(1, items.length());
        assertEquals("3004", items.getJSONObject(0).getString("id"));
        // The cart item records the name of the subcategory it came from.
        assertEquals("Gaseosas", items.getJSONObject(0).getString("SUBCATEGORY"));
    }

    @Test
    public void percentOffShowsTheDiscountedPriceBesideTheFullOneAndTheCartCountsIt() throws Exception {
        MenuRestaurantActivity menu = openMenu("12");
        ExpandableListView list = menu.findViewById(R.id.list_menu);
        View burger = list.getExpandableListAdapter().getChildView(0, 0, false, null, list);
        assertEquals("$18.000", text(burger, R.id.lab_product_value));
        // the strike line spans the full price once the row is laid out
        burger.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        View line = burger.findViewById(R.id.layout_cross_line_val);
        assertEquals(View.VISIBLE, line.getVisibility());
        assertTrue(line.getMeasuredWidth() > 0);
        assertEquals(burger.findViewById(R.id.lab_product_value).getMeasuredWidth(), line.getMeasuredWidth());
        // 18000 discounted to 16200 is 90% of the full price, i.e. 10% off.
        assertEquals("$16.200", text(burger, R.id.text_discount_apply));
        // the drinks' group does not take the discount
        View lemonade = list.getExpandableListAdapter().getChildView(1, 0, false, null, list);
        assertEquals(View.GONE, lemonade.findViewById(R.id.text_discount_apply).getVisibility());

        burger.findViewById(R.id.but_plus).performClick();
        lemonade.findViewById(R.id.but_plus).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // 16200 for the burger plus 6000 for the undiscounted lemonade gives the cart total of
        // 22200.
        assertEquals("$22.200", text(menu.findViewById(R.id.layout_cart), R.id.lab_cart_total));
    }

    @Test
    public void aCategoryOfAnotherKindIsLeftOutAloneAndAPriceWithSeparatorsShows() throws Exception {
        // Edits to the seed object reach the menus the backend serves later, so each edit comes
        // before its openMenu call.
        JSONObject menus = session.backend.state().seed("menus");
        // Burger Norte's burgers come as a category of a kind the menu does not list
        menus.getJSONArray("1").getJSONObject(0).put("supercategoria", 2);
        ExpandableListView list = openMenu("11").findViewById(R.id.list_menu);
        // With supercategoria set to 2 the burgers' group is dropped, leaving only the drinks
        // group.
        assertEquals(1, list.getExpandableListAdapter().getGroupCount());
        assertEquals("Bebidas", text(list.getExpandableListAdapter().getGroupView(0, false, null, list), R.id.lab_category_name));
        assertEquals("Limonada", text(list.getExpandableListAdapter().getChildView(0, 0, false, null, list), R.id.lab_product_name));

        // the combo with options priced with a thousands separator
        menus.getJSONArray("2").getJSONObject(0).getJSONArray("Productos").getJSONObject(0).put("precio", "21,000");
        list = openMenu("13").findViewById(R.id.list_menu);
        View combo = list.getExpandableListAdapter().getChildView(0, 0, false, null, list);
        assertEquals(View.VISIBLE, combo.findViewById(R.id.lab_product_value).getVisibility());
        // "21,000" shows as $21.000, so the comma is read as a thousands separator, not a decimal
        // point.
        assertEquals("$21.000", text(combo, R.id.lab_product_value));

        // a subcategory's product with no price lists as $0
        menus.getJSONArray("3").getJSONObject(1).getJSONArray("subcategorias").getJSONObject(0)
                .getJSONArray("Productos").getJSONObject(0).put("precio", "");
        MenuRestaurantActivity drinks = openMenu("14");
        list = drinks.findViewById(R.id.list_menu);
        // Opening the subcategory and idling lays out its product rows before child 0 is read.
        list.getExpandableListAdapter().getChildView(1, 0, false, null, list).findViewById(R.id.rl_main).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View cola = ((ListView) drinks.findViewById(R.id.list_subcategory_products)).getChildAt(0);
        // An empty price string is shown as $0.
        assertEquals("$0", text(cola, R.id.lab_product_value));
    }

    @Test
    public void welcomeProductIsOfferedToAGuestButNotToAUserWithMoreOrders() throws Exception {
        ExpandableListView list = openMenu("11").findViewById(R.id.list_menu);
        // For a guest the welcome product is child 3 of group 0.
        assertEquals("Hamburguesa de bienvenida", text(list.getExpandableListAdapter().getChildView(0, 3, false, null, list), R.id.lab_product_name));

        // Ana, with her seeded orders, as her login leaves her; the product is for at most 0 orders
        session.settings.edit().putBoolean("IS_GUEST", false).commit();
        AppConfig.setOrderCount(session.backend.state().userByEmail("ana@example.com").getInt("pedidos"));
        list = openMenu("11").findViewById(R.id.list_menu);
        // AppConfig's count is reset right after the menu opens so the value does not carry into
        // later tests.
        AppConfig.setOrderCount(0);
        // Group 0 keeps 3 children, so the welcome product is gone for a user with more orders.
        assertEquals(3, list.getExpandableListAdapter().getChildrenCount(0));
    }

    private MenuRestaurantActivity openMenu(String restaurantId) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MenuRestaurantActivity.class)
                .putExtra("restaurant_id", restaurantId).putExtra("gps", "4.6650,-74.0550").putExtra("destacado", "0");
        // setup runs create, start and resume before the activity is returned.
        MenuRestaurantActivity menu = Robolectric.buildActivity(MenuRestaurantActivity.class, intent).setup().get();
        ExpandableListView list = menu.findViewById(R.id.list_menu);
        // The adapter is set only once the menu has loaded, so the wait guards every caller.
        waitFor(() -> list.getExpandableListAdapter() != null);
        return menu;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
