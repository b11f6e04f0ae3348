/*
 * Follows an order through the point's restaurant list, a restaurant's menu and the registered
 * checkout, against the backend that GuestSession provides. Before every test the point is stored
 * as the gps setting. The list is read once its adapter holds more than the search header. The
 * menu is tested up to the checkout intent it builds. The registered checkout starts from a
 * logged-in session and extras made by hand, and must place an order only once the restaurant's
 * required field is filled. Each screen's outgoing intent is the hand-off that gets checked.
 */
package com.mivirel.android.domiciliosbogota.ui;

import com.mivirel.android.domiciliosbogota.AppTest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.mivirel.android.domiciliosbogota.models.coupons.DiscountManager;
import com.mivirel.android.domiciliosbogota.util.DeliveryUtils;
import com.mivirel.android.peru.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * J11, J13-J14 and J16 against the backend stand-in: the list of a point opens a menu (an express
 * product row opens it on the product), the menu's cart opens checkout with the cart, and a
 * logged-in user's checkout places the order.
 */
public class OrderScreensTest extends AppTest {
    /**
     * A "lat,lng" string. It is stored as the gps setting and passed as the gps extra, and the
     * menu intent must carry it back unchanged.
     */
    private static final String POINT = "4.6650,-74.0550";
    @Rule
    public final GuestSession session = new GuestSession();

    @Before
    public void atThePoint() {
        session.settings.edit().putString("gps", POINT).commit();
    }

    @Test
    public void listShowsTheRestaurantsOfThePointAndOpensTheMenu() throws Exception {
        RestaurantsListActivity list = openList();
        ListView rows = list.findViewById(R.id.list_restaurants);

        // the search header, then the two restaurants that reach the point and Pizza Chapinero's express product
        assertEquals(4, rows.getAdapter().getCount());
        assertEquals("Burger Norte", text(rows.getAdapter().getView(1, null, rows), R.id.lab_restaurant_name));
        assertEquals("Pizza Chapinero", text(rows.getAdapter().getView(2, null, rows), R.id.lab_restaurant_name));
        // A null view is enough because the click goes through the list's item-click listener by
        // position. Row 2 opens restaurant 14's menu with the same point.
        rows.performItemClick(null, 2, 0);
        Intent menu = shadowOf(list).getNextStartedActivity();
        assertEquals(MenuRestaurantActivity.class.getName(), menu.getComponent().getClassName());
        assertEquals("14", menu.getStringExtra("restaurant_id"));
        assertEquals(POINT, menu.getStringExtra("gps"));
    }

    @Test
    public void expressProductRowOpensItsRestaurantsMenuOnTheProduct() throws Exception {
        RestaurantsListActivity list = openList();
        ListView rows = list.findViewById(R.id.list_restaurants);
        View row = rows.getAdapter().getView(3, null, rows);
        assertEquals(View.VISIBLE, row.findViewById(R.id.layout_menu_express).getVisibility());
        assertEquals("Pizza Chapinero", text(row, R.id.text_restaurant_name));
        assertEquals("Pizza hawaiana", text(row, R.id.text_product_desc));
        // The price shows with a dot between thousands, for example 35000 as "$35.000".
        assertEquals("$35.000", text(row, R.id.text_price));

        row.findViewById(R.id.layout_button_express).performClick();
        Intent menu = shadowOf(list).getNextStartedActivity();
        assertEquals(MenuRestaurantActivity.class.getName(), menu.getComponent().getClassName());
        assertEquals("14", menu.getStringExtra("restaurant_id"));
        // The express product reaches the menu whole, as a JSON string under product_express.
        assertEquals("3002", new JSONObject(menu.getStringExtra("product_express")).getString("id"));
    }

    @Test
    public void anEmptyMinimumOrderOrExpressPriceShowsAsZero() throws Exception {
        ListView rows = openList().findViewById(R.id.list_restaurants);
        // Pizza Chapinero and its express product, as the list received them
        ((JSONObject) rows.getAdapter().getItem(2)).put("pedido_minimo", "");
        ((JSONObject) rows.getAdapter().getItem(3)).put("precio", "");
        // An empty pedido_minimo renders as "Pedido mínimo $0" and an empty precio as "$0", with
        // no exception.
        assertEquals("Pedido mínimo $0", text(rows.getAdapter().getView(2, null, rows), R.id.lab_restaurant_min_order));
        assertEquals("$0", text(rows.getAdapter().getView(3, null, rows), R.id.text_price));
    }

    @Test
    public void menuAddsAProductAndOpensCheckoutWithTheCart() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MenuRestaurantActivity.class)
                .putExtra("restaurant_id", "11").putExtra("gps", POINT).putExtra("destacado", "0").putExtra("FROM_PROMO", false);
        final MenuRestaurantActivity menu = Robolectric.buildActivity(MenuRestaurantActivity.class, intent).setup().get();
        final ExpandableListView list = menu.findViewById(R.id.list_menu);
        // The menu is loaded asynchronously, so the test waits until the list has an adapter
        // before it reads any row.
        waitFor(() -> list.getExpandableListAdapter() != null);

        View row = list.getExpandableListAdapter().getChildView(0, 0, false, null, list);
        assertEquals("Hamburguesa cl\u00e1sica", text(row, R.id.lab_product_name));
        row.findViewById(R.id.but_plus).performClick();
        // Idling lets the cart badge update that the plus button posts on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1", text(menu.findViewById(R.id.layout_cart), R.id.lab_cart_count));
        menu.findViewById(R.id.layout_cart).performClick();
        menu.findViewById(R.id.layout_cart).performClick();

        // The checkout intent is read after the second tap on the cart.
        Intent checkout = shadowOf(menu).getNextStartedActivity();
        assertEquals(CheckoutGuestActivity.class.getName(), checkout.getComponent().getClassName());
        JSONArray items = new JSONArray(checkout.getStringExtra("ITEMS"));
        assertEquals(1, checkout.getIntExtra("ITEMS_COUNT", 0));
        assertEquals("1001", items.getJSONObject(0).getString("id"));
        assertEquals(18000, checkout.getDoubleExtra("subtotal", 0), 0);
        // 21000 is the 18000 subtotal of one burger plus 3000, the same delivery charge the
        // registered test passes as domicilio.
        assertEquals(21000, checkout.getDoubleExtra("total", 0), 0);
        assertEquals("11", checkout.getStringExtra("id_establecimiento"));
        // Loading the menu stores the restaurant's pay-at-home flag and its non-empty form in the
        // settings, and checkout reads them from there.
        assertTrue(session.settings.getBoolean("pago_casa", false));
        assertTrue(new JSONArray(session.settings.getString("JSON_CONFIG_RESTAURANT_HOME_PAY", "[]")).length() > 0);
    }

    @Test
    public void registeredCheckoutPlacesTheOrder() throws Exception {
        // the saved address and the payment settings the menu stored for this restaurant
        JSONObject burgerNorte = session.backend.state().restaurantInfo("11", "", "").getJSONObject("Establecimiento");
        JSONObject home = new JSONObject().put("id", "501").put("nombre", "Casa").put("direccion", "Calle 93 # 11-20")
                .put("gps", "4.6765,-74.0482");
        // These settings make a logged-in user: IS_GUEST is false, there are a user id and a token
        // from the backend state, a PEM-encrypted password and a saved address that is not new.
        // They also set cash payment and the restaurant's own pay-at-home and checkout forms.
        session.settings.edit().putBoolean("IS_GUEST", false).putString("User", "101").putString("nombre", "Ana P\u00e9rez")
                .putString("email", "ana@example.com").putString("authorization_token", session.backend.state().authorizationToken("101", "ana@example.com"))
                .putString("PASS_ENCRYPT", DeliveryUtils.encryptWithPemKey("secreto123", RuntimeEnvironment.getApplication().getAssets().open("api4.pem")))
                .putBoolean("NEW_ADDRESS", false).putString("DELIVERY_ADDRESS", home.toString()).putString("gps", home.getString("gps"))
                .putBoolean("pago_casa", true).putBoolean("pago_online", false)
                .putString("JSON_CONFIG_RESTAURANT_HOME_PAY", burgerNorte.getJSONArray("formulario_pago_casa").toString())
                .putString("JSON_CONFIG_RESTAURANT_CHECKOUT", burgerNorte.getJSONArray("formulario_checkout").toString()).commit();
        // The OAuth token is refreshed from the credentials just stored, before the checkout makes
        // its requests.
        DeliveryUtils.refreshOAuthToken(session.settings);
        // A cart item in the shape the menu produces, with a details entry whose extras list is
        // empty.
        JSONObject burger = new JSONObject().put("id", "1001").put("nombre", "Hamburguesa cl\u00e1sica").put("descripcion", "Carne")
                .put("precio", "18000").put("CATEGORY", "Hamburguesas").put("total", 18000.0)
                .put("details", new JSONArray().put(new JSONObject().put("extras", new JSONArray())));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CheckoutRegisterActivity.class)
                .putExtra("takeout", false).putExtra("id_establecimiento", "11").putExtra("establecimiento_id", "11")
                .putExtra("destacado", "0").putExtra("Campaigns", "[]").putExtra("DiscountManager", new DiscountManager())
                .putExtra("metodos_de_pago", "Efectivo,Tarjeta").putExtra("subtotal", 18000.0).putExtra("domicilio", 3000.0)
                .putExtra("total", 21000.0).putExtra("nombre_establecimiento", "Burger Norte")
                .putExtra("ITEMS", new JSONArray().put(burger).toString()).putExtra("ITEMS_COUNT", 1)
                .putExtra("funcion_domicilio", "").putExtra("gps", home.getString("gps")).putExtra("address", "Calle 93 # 11-20")
                .putExtra("categorias", "Hamburguesas");
        final CheckoutRegisterActivity checkout = Robolectric.buildActivity(CheckoutRegisterActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup extra = checkout.findViewById(R.id.layout_additional_data);
        // The additional-data fields are built from the restaurant's checkout form after start-up,
        // so the test waits for the first EditText to appear.
        waitFor(() -> findEdit(extra) != null);
        // the restaurant's required phone field is empty: nothing is sent
        checkout.findViewById(R.id.but_send_order).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // With the required phone field empty, sending posts nothing to /pedido_atomico.
        assertTrue(session.backend.received("/pedido_atomico").isEmpty());
        findEdit(extra).setText("3001234567");
        checkout.findViewById(R.id.but_send_order).performClick();

        // The order is placed in the background, and its success shows as the start of the
        // post-order screen.
        waitFor(() -> shadowOf(checkout).peekNextStartedActivity() != null);
        Intent postOrder = shadowOf(checkout).getNextStartedActivity();
        assertEquals(PostOrderActivity.class.getName(), postOrder.getComponent().getClassName());
        // The newest order in the backend state must be this one: the same numero_orden as the
        // post-order extra, the saved address and cash payment.
        JSONObject placed = session.backend.state().lastOrders("101", "1").getJSONArray("data").getJSONObject(0);
        assertEquals(postOrder.getStringExtra("numero_orden"), placed.getString("numero_orden"));
        assertEquals("Calle 93 # 11-20", placed.getString("direccion"));
        assertEquals("Efectivo", placed.getString("forma_pago"));
    }

    /** The restaurant list of the point, once the stand-in's restaurants are in. */
    private static RestaurantsListActivity openList() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RestaurantsListActivity.class)
                .putExtra("gps", POINT).putExtra("address", "Calle 85 # 12-30");
        RestaurantsListActivity list = Robolectric.buildActivity(RestaurantsListActivity.class, intent).setup().get();
        ListView rows = list.findViewById(R.id.list_restaurants);
        // A count above 1 means rows beyond the search header have arrived.
        waitFor(() -> rows.getAdapter().getCount() > 1);
        return list;
    }

    /**
     * Depth-first search that returns the first EditText in child order, or null when the group
     * has none.
     */
    private static EditText findEdit(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof EditText) return (EditText) child;
            // A nested group is searched again to return its match once the first search has found
            // one.
            if (child instanceof ViewGroup && findEdit((ViewGroup) child) != null) return findEdit((ViewGroup) child);
        }
        return null;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
