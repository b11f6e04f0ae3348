/*
 * Express variant of the restaurants list. Instead of fetching data, it parses a product list and
 * a restaurant list from JSON strings in the launching intent. It shows the products in a vertical
 * list, with a horizontally scrolling row of category chips above it. Edge arrows appear while
 * more chips lie to either side. Clicks on tagged super-category views and the back button both
 * close the screen with result code 1126, carrying a super-category id for the caller. Tapping an
 * order opens the restaurant at that position, but only when the device is online.
 */
package com.mivirel.android.domiciliosbogota.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.mivirel.android.domiciliosbogota.ClickDeliveryApplication;
import com.mivirel.android.domiciliosbogota.adapter.decoration.SpaceItemDecoration;
import com.mivirel.android.domiciliosbogota.adapters.express.ChipAdapter;
import com.mivirel.android.domiciliosbogota.adapters.express.ExpressAdapter;
import com.mivirel.android.domiciliosbogota.supercategory.Cart;
import com.mivirel.android.domiciliosbogota.supercategory.CartItem;
import com.mivirel.android.domiciliosbogota.util.NetworkUtils;
import com.mivirel.android.peru.R;

import java.util.ArrayList;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

public class ExpressTemplateActivity extends RestaurantsListActivity implements View.OnClickListener, ExpressAdapter.OrderClickListener {
    /**
     * Parsed in onCreate. It stays null if the extra is not valid JSON.
     */
    private JSONArray products;
    private RecyclerView productsRecycler;
    private LinearLayout headerView;
    private CartItem superCategory;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_express_template);
        try {
            Intent intent = getIntent();
            // Must be parsed before setupViews, which hands this array to the adapter and to
            // getProductCategories.
            products = new JSONArray(intent.getStringExtra("product_express"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The selected super-category is read from the application-wide cart when the screen is
        // created.
        superCategory = ((ClickDeliveryApplication) getApplication()).superCategories.getSelectedItem();
        gps = getIntent().getStringExtra("gps");
        setupViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void setupViews() {
        supercategView = getLayoutInflater().inflate(R.layout.view_supercateg_bar, null);
        handleIntent(getIntent());
        productsRecycler = (RecyclerView) findViewById(R.id.products_rv);
        productsRecycler.setLayoutManager(new LinearLayoutManager(this));
        // With nested scrolling off, the list does not scroll on its own inside a scrolling
        // parent.
        productsRecycler.setNestedScrollingEnabled(false);
        headerView = (LinearLayout) getLayoutInflater().inflate(R.layout.header_restaurants_list_express, null);
        expressAdapter = new ExpressAdapter(this, products, adapterConfig);
        expressAdapter.setOnOrderClickListener(this);
        productsRecycler.setAdapter(expressAdapter);
        filtersRecycler = (RecyclerView) findViewById(R.id.express_filters_rv);
        leftArrow = (ImageView) findViewById(R.id.left_arrow_iv);
        rightArrow = (ImageView) findViewById(R.id.right_arrow_iv);
        filtersRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Example: with offset 0 the left arrow hides. With offset 300, extent 700 and
                // range 1000, rightLimit is 1000, which is not below 1000, so the right arrow
                // hides too.
                int scrollPosition = recyclerView.computeHorizontalScrollOffset();
                int rightLimit = scrollPosition + recyclerView.computeHorizontalScrollExtent();
                int maxScroll = recyclerView.computeHorizontalScrollRange();
                leftArrow.setVisibility(scrollPosition == 0 ? View.INVISIBLE : View.VISIBLE);
                rightArrow.setVisibility(rightLimit < maxScroll ? View.VISIBLE : View.INVISIBLE);
            }
        });
        filtersRecycler.addItemDecoration(new SpaceItemDecoration(8));
        filtersRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        // Chip labels come from the product categories. Being a Set, it holds each category once,
        // and its iteration order sets the chip order.
        Set categories = getProductCategories(products);
        ChipAdapter chipAdapter = new ChipAdapter(this, new ArrayList<>(categories));
        filtersRecycler.setAdapter(chipAdapter);
        // Chip selections come back to this activity.
        chipAdapter.setChipSelectionListener(this);
        getActionBar().setCustomView(R.layout.title_action_bar_custom);
    }

    @Override
    public void onBackPressed() {
        Cart cart = ((ClickDeliveryApplication) getApplication()).superCategories;
        Intent result = new Intent();
        // History is cleared before the current item is read. The current item's id is then
        // returned under ID_SUPER_CATEG with result code 1126.
        cart.clearHistory();
        result.putExtra("ID_SUPER_CATEG", cart.getCurrentItem().getItemId());
        setResult(1126, result);
        finish();
    }

    @Override
    public void onClick(View v) {
        // Any view other than the logo must carry an Integer super-category id as its tag. The
        // screen closes only when that item exists and selectItem accepts it; otherwise it stays
        // open.
        if (v.getId() != R.id.logo_click) {
            Cart cart = ((ClickDeliveryApplication) getApplication()).superCategories;
            Intent result = new Intent();
            result.putExtra("ID_SUPER_CATEG", (Integer) v.getTag());
            CartItem item = cart.getItem(((int) v.getTag()));

            if (item != null) {
                result.putExtra("NAME_SUPER_CATEG", item.getName());
                if (cart.selectItem(item.getItemId())) {
                    setResult(1126, result);
                    finish();
                }
            }
        }
    }

    @Override
    public void handleIntent(Intent intent) {
        super.handleIntent(intent);
        // The super-category bar is built and its selection updated only when the parent's intent
        // handling enabled it.
        if (showSupercategBar) {
            buildSupercategBar(this);
            updateCategorySelection();
        }
    }

    @Override
    public void refreshHeader() {

    }

    @Override
    protected void loadRestaurants() {
        try {
            Intent intent = getIntent();
            restaurants = new JSONArray(intent.getStringExtra("restaurants"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDataChanged(Object object, String taskIdentifier, int statusCode) {
    }

    @Override
    public void onOrderClick(RecyclerView.Adapter<?> clickedAdapter, View view, int position) {
        // The tapped position is passed unchanged to openRestaurant. When offline, only a toast
        // appears.
        if (NetworkUtils.isOnline(this))
            openRestaurant(position, false);
        else {
            Toast.makeText(this, R.string.msg_network_need, Toast.LENGTH_SHORT).show();
        }
    }
}
