/*
 * Shows the restaurants of one category in a list whose header holds a filter field and a banner
 * image. onCreate parses the restaurants from a JSON string extra into the restaurants array. That
 * array is both the adapter's first data set and the source that searchRestaurants filters again
 * on every keystroke. Tapping a row goes through onRestaurantSelected, which requires
 * connectivity, to openMenu, which starts the menu screen only for restaurants whose "estado" is
 * 1. Choosing a supercategory bar entry, or pressing back while the bar is shown, finishes with
 * result 1126 and the chosen supercategory id.
 */
package com.mivirel.android.domiciliosbogota.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.mivirel.android.domiciliosbogota.ClickDeliveryApplication;
import com.mivirel.android.domiciliosbogota.adapter.RestaurantAdapter;
import com.mivirel.android.domiciliosbogota.supercategory.Cart;
import com.mivirel.android.domiciliosbogota.supercategory.CartItem;
import com.mivirel.android.domiciliosbogota.screen.ScreenName;
import com.mivirel.android.domiciliosbogota.util.DeliveryUtils;
import com.mivirel.android.domiciliosbogota.util.NetworkUtils;
import com.mivirel.android.peru.R;
import com.newrelic.agent.android.instrumentation.JSONArrayInstrumentation;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryTemplateActivity extends CheckoutBaseActivity implements TextWatcher,
		View.OnClickListener, AdapterView.OnItemClickListener {

	private RestaurantAdapter restaurantAdapter;
	private JSONArray restaurants;
	private Cart categoryManager;
	private RelativeLayout headerView;
	private String address;
	private String gpsLocation;
	private String imageUrl;
	private ImageView headerImage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_category);
		// Kept only to pass on to the menu screen; it is "" when no GPS value was stored.
		gpsLocation = settingsPreferences.getString("gps", "");

		// The bar view must exist before readSupercategIntent, which attaches it when the bar is
		// shown.
		supercategView = getLayoutInflater().inflate(R.layout.view_supercateg_bar,
				null);
		readSupercategIntent(getIntent());

		headerView = (RelativeLayout) getLayoutInflater().inflate(R.layout.header_premium_view, null);
		((EditText) headerView.findViewById(R.id.filter_edit_text)).addTextChangedListener(this);
		headerView.findViewById(R.id.filter_edit_text).clearFocus();

		ListView listView = (ListView) findViewById(R.id.list_category_restaurants);
		// The header is added before the adapter is set below, which older platform versions
		// require; passing false makes the header row unselectable.
		listView.addHeaderView(headerView, null, false);

		((ListView) findViewById(R.id.list_category_restaurants)).setOnItemClickListener(this);
		headerImage = (ImageView) headerView.findViewById(R.id.img_header_premium);
		// Starts empty so the isEmpty checks below still work if reading the selected
		// supercategory's note throws.
		imageUrl = "";
		try {
			// A missing or malformed category extra throws here and skips the adapter and banner
			// setup, leaving restaurantAdapter null; filtering then does nothing.
			restaurants = JSONArrayInstrumentation.init(getIntent().getStringExtra("KEY_SUPERCATEG_CATEGORY_DATA"));
			restaurantAdapter = new RestaurantAdapter(this, restaurants,
					getLayoutInflater(), settingsPreferences);
			((ListView) findViewById(R.id.list_category_restaurants)).setAdapter(restaurantAdapter);

			if (getIntent().getExtras() != null) {
				address = getIntent().getExtras().getString("address");
				try {
					// The selected supercategory's note is the first choice for the banner URL.
					imageUrl = ((ClickDeliveryApplication) getApplication()).superCategories.getSelectedItem().getNote();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				if (imageUrl.isEmpty()) {
					// Fallback: the "imagen" field of the express configuration extra, or "" if
					// that field is absent.
					JSONObject expressConfig = JSONObjectInstrumentation.init(getIntent().getExtras().getString("KEY_SUPERCATEG_EXPRESS_ACTIVE"));
					imageUrl = expressConfig.optString("imagen", "");
				}
				// The banner is loaded only when some URL was found; banner_express shows while
				// loading and on error.
				if (!imageUrl.isEmpty()) {
					Picasso.with(this)
							.load(imageUrl)
							.error(R.drawable.banner_express)
							.placeholder(R.drawable.banner_express)
							.into(headerImage);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (showSupercategBar) {
			updateCategorySelection();
		}

		// Assigned last; onBackPressed and onClick depend on it.
		categoryManager = ((ClickDeliveryApplication) getApplication()).superCategories;
	}

	@Override
	protected ScreenName getScreenName() {
		return null;
	}

	@Override
	public void readSupercategIntent(Intent intent) {
		super.readSupercategIntent(intent);
		// After the base class has read the intent, the bar is attached and built only when
		// showSupercategBar is true.
		if (showSupercategBar) {
			((LinearLayout) findViewById(R.id.layout_container_supercateg)).addView(supercategView);
			buildSupercategBar(this);
		}
	}

	@Override
	public void onBackPressed() {
		// With the bar shown, back clears the category history and returns the current
		// supercategory id under result 1126 instead of performing the default back navigation.
		if (showSupercategBar) {
			Intent i = new Intent();
			categoryManager.clearHistory();
			i.putExtra("ID_SUPER_CATEG", categoryManager.getCurrentItem().getItemId());
			setResult(1126, i);
			finish();
		} else {
			super.onBackPressed();
		}
	}

	public void onRestaurantSelected(int position) {
		if (NetworkUtils.isOnline(this)) {
			openRestaurant(position);
		} else {
			Toast.makeText(this, R.string.msg_network_need, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		onRestaurantSelected(position);
	}

	public void openRestaurant(int position) {
		// The list header takes position 0
		openMenu(restaurantAdapter.getRestaurant(position - 1));
	}

	private void openMenu(JSONObject restaurant) {
		try {
			if (restaurant != null) {
				// A missing "estado" defaults to -1 and, like any value other than 1, is treated
				// as closed.
				int status = restaurant.optInt("estado", -1);
				if (status == 1) {
					Intent restaurantsIntent = new Intent(this, MenuRestaurantActivity.class);

					// Entries with "establecimiento_id" also carry their full JSON as
					// "product_express"; the others use "id". If "id" is missing, getString throws
					// and the catch below skips opening the screen.
					if (restaurant.has("establecimiento_id")) {
						restaurantsIntent.putExtra("restaurant_id",
								restaurant.getString("establecimiento_id"));
						restaurantsIntent.putExtra("product_express", restaurant instanceof JSONObject ? JSONObjectInstrumentation.toString(restaurant) : restaurant.toString());
					} else {
						restaurantsIntent.putExtra("restaurant_id",
								restaurant.getString("id"));
					}
					restaurantsIntent.putExtra("destacado",
							restaurant.optString("destacado", "0"));
					restaurantsIntent.putExtra("gps", gpsLocation);
					restaurantsIntent.putExtra("address", address);
					restaurantsIntent.putExtra("FROM_PROMO", false);

					// The search is logged together with the filter field after the menu screen is
					// started with request code 13.
					startActivityForResult(restaurantsIntent, 13);
					logRestaurantSearch(restaurant, true, headerView.findViewById(R.id.filter_edit_text));
				} else {
					logRestaurantSearch(restaurant, false, headerView.findViewById(R.id.filter_edit_text));
					DeliveryUtils.showInfoDialogResId(this, R.string.tittle_restaurant_closed,
							R.string.msg_restaurant_closed);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		Intent data = new Intent();
		// Each bar entry's tag must be an Integer supercategory id. The result is set and the
		// screen closed only when selectItem returns true.
		data.putExtra("ID_SUPER_CATEG", (Integer) v.getTag());
		CartItem currentCategory = categoryManager.getItem(((Integer) v.getTag()).intValue());
		if (currentCategory != null) {
			data.putExtra("NAME_SUPER_CATEG", currentCategory.getName());
			if (categoryManager.selectItem(currentCategory.getItemId())) {
				setResult(1126, data);
				finish();
			}
		}
	}

	private void filterRestaurants(CharSequence filter) {

		// The adapter is null when the category JSON failed to parse, so typing then changes
		// nothing.
		if (restaurantAdapter != null) {
			restaurantAdapter.setRestaurants(searchRestaurants(filter.toString()));
		}
	}

	@SuppressLint("DefaultLocale")
	public JSONArray searchRestaurants(String text) {
		JSONArray allRestaurants = restaurants;
		if (restaurants == null) {
			allRestaurants = new JSONArray();
		}
		JSONArray filteredRestaurants = new JSONArray();

		for (int i = 0; i < allRestaurants.length(); i++) {
			try {
				JSONObject restaurant = allRestaurants.getJSONObject(i);
				String name = restaurant.getString("nombre");

				if (name.toUpperCase().contains(
						text.toString().toUpperCase())) {
					filteredRestaurants.put(restaurant);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return filteredRestaurants;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Each change filters the full list again, so deleting characters brings back earlier
		// matches.
		filterRestaurants(s);

	}

	@Override
	public void afterTextChanged(Editable s) {
	}
}
