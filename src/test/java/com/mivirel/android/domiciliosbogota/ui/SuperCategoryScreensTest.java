/*
 * Drives the super-category tabs of RestaurantsListActivity for a guest. openTab stores a GPS
 * point, builds the restaurant list for it, waits for its tab bar to fill and clicks the named
 * tab. It returns the intent that click starts, which each test then feeds to PremiumActivity,
 * ExpressTemplateActivity or CategoryTemplateActivity. The point decides which restaurants the
 * backend returns, so NORTH and SOUTH fix every count asserted. The helpers find a tab by its
 * label, lay out a RecyclerView so its view holders exist, and run pending main-looper work before
 * looking up the closed dialog.
 */
package com.mivirel.android.domiciliosbogota.ui;

import com.mivirel.android.domiciliosbogota.AppTest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mivirel.android.domiciliosbogota.ui.dialogs.AlertMessageDialog;
import com.mivirel.android.peru.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * J12: the premium, category and express tabs of the restaurant list open their screens with the
 * list's intent; an open restaurant or express product opens its menu, a closed one the closed dialog.
 */
public class SuperCategoryScreensTest extends AppTest {
    /** Reached by Burger Norte (open) and Pizza Nocturna (closed), both premium. */
    private static final String NORTH = "4.6950,-74.0400";
    /** Reached by Burger Express Sur, whose combos are the express products. */
    private static final String SOUTH = "4.5800,-74.1400";
    /**
     * As a JUnit rule, it gives each test its own guest session, with a backend and settings.
     */
    @Rule
    public final GuestSession session = new GuestSession();

    @Test
    public void premiumFiltersByNameOpensTheMenuAndAnotherTabReturnsIt() throws Exception {
        PremiumActivity premium = Robolectric.buildActivity(PremiumActivity.class, openTab(NORTH, "Premium")).setup().get();
        ListView rows = premium.findViewById(R.id.list_premium);
        // Row 0 holds the filter field itself, so three rows means the filter plus two
        // restaurants, with Burger Norte at 1 and Pizza Nocturna at 2.
        assertEquals(3, rows.getAdapter().getCount());
        ((EditText) rows.getAdapter().getView(0, null, rows).findViewById(R.id.filter_edit_text)).setText("norte");
        // Typing filters at once, and the match ignores case: "norte" keeps Burger Norte and drops
        // Pizza Nocturna, leaving the filter row and one restaurant.
        assertEquals(2, rows.getAdapter().getCount());
        assertEquals("Burger Norte", text(rows.getAdapter().getView(1, null, rows), R.id.text_restaurant_express));

        // The click listener is on the row's inner layout_premium view, not on the ListView item,
        // so the click goes to that view.
        rows.getAdapter().getView(1, null, rows).findViewById(R.id.layout_premium).performClick();
        ShadowActivity.IntentForResult menu = shadowOf(premium).getNextStartedActivityForResult();
        assertEquals(MenuRestaurantActivity.class.getName(), menu.intent.getComponent().getClassName());
        // The menu is started for a result with request code 13, the same code the express screen
        // uses below.
        assertEquals(13, menu.requestCode);
        assertEquals("11", menu.intent.getStringExtra("restaurant_id"));
        assertEquals(NORTH, menu.intent.getStringExtra("gps"));
        assertEquals("Calle 100 # 15-20", menu.intent.getStringExtra("address"));
        // The read defaults to true, so the check passes only if FROM_PROMO is present and false.
        assertFalse(menu.intent.getBooleanExtra("FROM_PROMO", true));

        // Picking another tab inside the premium screen opens nothing. Instead the screen sets
        // result code 1126 and returns the chosen tab's id and name in its result intent.
        tab(premium, "Restaurantes").performClick();
        assertEquals(1126, shadowOf(premium).getResultCode());
        // The read defaults to -1, so a missing ID_SUPER_CATEG fails instead of matching by
        // chance.
        assertEquals(0, shadowOf(premium).getResultIntent().getIntExtra("ID_SUPER_CATEG", -1));
        assertEquals("Restaurantes", shadowOf(premium).getResultIntent().getStringExtra("NAME_SUPER_CATEG"));
    }

    @Test
    public void expressChipsFilterByProductTypeAndOrderOpensTheRestaurantsMenu() throws Exception {
        ExpressTemplateActivity express = Robolectric.buildActivity(ExpressTemplateActivity.class, openTab(SOUTH, "Express")).setup().get();
        RecyclerView products = express.findViewById(R.id.products_rv);
        RecyclerView chips = express.findViewById(R.id.express_filters_rv);
        // At SOUTH there are two combos and three chips. The chips are one that shows every
        // product, then one per product type, with Postres at position 2.
        assertEquals(2, products.getAdapter().getItemCount());
        assertEquals(3, chips.getAdapter().getItemCount());
        // findViewHolderForAdapterPosition only finds holders after a layout pass, which is why
        // layout(chips) runs first.
        View desserts = layout(chips).findViewHolderForAdapterPosition(2).itemView;
        // The chip's label id comes from the Play services R class, not from the app's own R.
        assertEquals("Postres", text(desserts, com.google.android.gms.R.id.text));

        desserts.performClick();
        // The Postres chip leaves only the dessert combo.
        assertEquals(1, products.getAdapter().getItemCount());
        layout(products).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.order_now_btn).performClick();
        ShadowActivity.IntentForResult menu = shadowOf(express).getNextStartedActivityForResult();
        assertEquals(MenuRestaurantActivity.class.getName(), menu.intent.getComponent().getClassName());
        assertEquals(13, menu.requestCode);
        assertEquals("13", menu.intent.getStringExtra("restaurant_id"));
        // product_express carries the whole product as a JSON string; only its id is compared.
        assertEquals("2002", new JSONObject(menu.intent.getStringExtra("product_express")).getString("id"));
        assertEquals(SOUTH, menu.intent.getStringExtra("gps"));
    }

    @Test
    public void expressListsAnOptionTypedByAListAndEveryProductAgainAfterAChip() throws Exception {
        // These edits go into the menus the backend serves, so they must happen before openTab
        // makes the screen fetch them.
        JSONArray combos = session.backend.state().seed("menus").getJSONArray("2").getJSONObject(0).getJSONArray("Productos");
        // the simple combo's fries typed by a list; the dessert combo with no price
        combos.getJSONObject(0).getJSONArray("GruposExtras").getJSONObject(1).getJSONArray("Extras").getJSONObject(0)
                .put("TipoProducto", new JSONArray().put(new JSONObject().put("tipo_producto_id", 3).put("nombre", "Acompañamientos")));
        combos.getJSONObject(1).put("precio", "");
        ExpressTemplateActivity express = Robolectric.buildActivity(ExpressTemplateActivity.class, openTab(SOUTH, "Express")).setup().get();
        RecyclerView products = express.findViewById(R.id.products_rv);
        RecyclerView chips = express.findViewById(R.id.express_filters_rv);
        RecyclerView options = layout(products).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.options_rv);
        // The simple combo shows two options. The fries, whose product type now arrives as a list,
        // still appear second, named Papas.
        assertEquals(2, options.getAdapter().getItemCount());
        assertEquals("Papas", text(options.findViewHolderForAdapterPosition(1).itemView, R.id.option_name_tv));

        // drinks, then all products again
        layout(chips).findViewHolderForAdapterPosition(1).itemView.performClick();
        // getChildCount counts the attached rows: the drinks chip leaves one product, and the
        // first chip brings both back.
        assertEquals(1, layout(products).getChildCount());
        layout(chips).findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals(2, layout(products).getChildCount());
        // The dessert combo, second again, shows its empty price as $0.
        assertEquals("$0", text(products.findViewHolderForAdapterPosition(1).itemView, R.id.price_tv));
    }

    @Test
    public void closedRestaurantShowsTheClosedDialogAndOfflineAToast() throws Exception {
        PremiumActivity premium = Robolectric.buildActivity(PremiumActivity.class, openTab(NORTH, "Premium")).setup().get();
        ListView rows = premium.findViewById(R.id.list_premium);
        // Position 2 is the closed Pizza Nocturna. Position 1, the open Burger Norte, is used
        // later for the offline case.
        assertEquals("Pizza Nocturna", text(rows.getAdapter().getView(2, null, rows), R.id.text_restaurant_express));
        rows.getAdapter().getView(2, null, rows).findViewById(R.id.layout_premium).performClick();
        assertClosedDialog(premium);

        CategoryTemplateActivity category = Robolectric.buildActivity(CategoryTemplateActivity.class, openTab(NORTH, "Pizza")).setup().get();
        ListView categoryRows = category.findViewById(R.id.list_category_restaurants);
        assertEquals(2, categoryRows.getAdapter().getCount());
        // A null view still reaches the list's item listener with position 1.
        categoryRows.performItemClick(null, 1, 0);
        assertClosedDialog(category);

        // Every network the connectivity service reports is marked disconnected, so the screen's
        // connectivity check reads offline.
        for (NetworkInfo network : ((ConnectivityManager) premium.getSystemService(Context.CONNECTIVITY_SERVICE)).getAllNetworkInfo()) {
            shadowOf(network).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        }
        // Burger Norte is open, so only the missing network keeps its menu from opening: the
        // screen shows a toast and starts nothing.
        rows.getAdapter().getView(1, null, rows).findViewById(R.id.layout_premium).performClick();
        assertEquals(premium.getString(R.string.msg_network_need), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(premium).getNextStartedActivity());
    }

    /** The restaurant list of the point, as Home or WhereAreYou open it; the screen its tab of that name starts. */
    private Intent openTab(String point, String name) throws Exception {
        session.settings.edit().putString("gps", point).commit();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RestaurantsListActivity.class)
                .putExtra("gps", point).putExtra("address", "Calle 100 # 15-20");
        RestaurantsListActivity list = Robolectric.buildActivity(RestaurantsListActivity.class, intent).setup().get();
        // The wait ends once the bar has more than one child, which the test takes as the tabs
        // being in place.
        waitFor(() -> ((ViewGroup) list.findViewById(R.id.supercateg_bar)).getChildCount() > 1);
        tab(list, name).performClick();
        // The tab screens are started without a result request, so their intent is read as a plain
        // started activity.
        return shadowOf(list).getNextStartedActivity();
    }

    /**
     * Tabs are matched by their exact label. A missing tab fails with its name rather than a null
     * later on.
     */
    private static View tab(CheckoutBaseActivity screen, String name) {
        ViewGroup bar = screen.findViewById(R.id.supercateg_bar);
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (name.equals(text(bar.getChildAt(i), R.id.text_supercateg1))) return bar.getChildAt(i);
        }
        throw new AssertionError("no tab " + name);
    }

    private static void assertClosedDialog(CheckoutBaseActivity screen) {
        // A dialog fragment is added through a transaction posted to the main looper; idling runs
        // it so findFragmentByTag can see the dialog.
        shadowOf(Looper.getMainLooper()).idle();
        AlertMessageDialog dialog = (AlertMessageDialog) screen.getSupportFragmentManager().findFragmentByTag("info");
        assertEquals(screen.getString(R.string.tittle_restaurant_closed), text(dialog.getView(), R.id.title_alert));
        // A closed restaurant opens only the dialog, never the menu.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    private static RecyclerView layout(RecyclerView list) {
        // Pending main-looper work runs first, so adapter changes from earlier clicks are applied
        // before measuring.
        shadowOf(Looper.getMainLooper()).idle();
        // An exact 480 by 800 size lets the RecyclerView bind and attach its holders without a
        // real window.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
