/*
 * Lists restaurants from the JSON array in the "KEY_SUPERCATEG_PREMIUM_DATA" extra in a ListView
 * with a search header, and filters them by name as the user types. The header banner is loaded
 * with Picasso from the "imagen" of the "KEY_SUPERCATEG_EXPRESS_ACTIVE" extra when that extra
 * exists, otherwise from premiumSection's "imagen". Tapping a row opens MenuRestaurantActivity for
 * restaurants with estado 1, or shows a closed-restaurant dialog. When the super-category bar is
 * shown, picking a category or pressing back returns result 1126 with a category id and finishes.
 */
package com.mivirel.android.domiciliosbogota.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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
import com.mivirel.android.domiciliosbogota.util.Logger;
import com.mivirel.android.domiciliosbogota.util.NetworkUtils;
import com.mivirel.android.peru.R;
import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PremiumActivity extends CheckoutBaseActivity implements TextWatcher, OnClickListener,
        OnItemClickListener {

    private JSONArray premiumData;
    private String address;
    private String gps;
    private RestaurantAdapter adapter;
    private ImageView headerImage;
    private RelativeLayout headerView;
    private Cart superCategoryManager;
    private String imageUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_premium);

        // The stored gps value is forwarded unchanged to the menu screen.
        gps = settingsPreferences.getString("gps", "");
        // Inflated before readSupercategIntent, which adds this view to its container when the bar
        // is shown.
        supercategView =  getLayoutInflater().inflate(R.layout.view_supercateg_bar, null);
        readSupercategIntent(getIntent());

       Logger.debug("LOG DELIVERY","premium?? "+ getIntent().getStringExtra("KEY_SUPERCATEG_PREMIUM_DATA"));

        headerView = (RelativeLayout) getLayoutInflater().inflate(
                R.layout.header_premium_view, null);
        EditText editTextSearch = (EditText) headerView
                .findViewById(R.id.filter_edit_text);
        // Each keystroke in the search field triggers onTextChanged, which re-filters the list.
        editTextSearch.addTextChangedListener(this);
        headerView.findViewById(R.id.filter_edit_text).clearFocus();
        ((ListView)findViewById(R.id.list_premium)).addHeaderView(headerView, null, false);
        ((ListView)findViewById(R.id.list_premium)).setDivider(null);
        ((ListView)findViewById(R.id.list_premium)).setDividerHeight(0);
        headerImage = (ImageView) headerView.findViewById(R.id.img_header_premium); 
        // Starts empty, so an express extra without "imagen" leaves the header image untouched.
        imageUrl="";
        try {
            // A missing or malformed extra throws here and is caught below. adapter then stays
            // null, and filtering does nothing.
            premiumData = new JSONArray(
                    getIntent().getStringExtra(
                            "KEY_SUPERCATEG_PREMIUM_DATA"));
            adapter = new RestaurantAdapter(this, premiumData, getLayoutInflater(), settingsPreferences);
            adapter.setLayoutKey("KEY_SUPERCATEG_PREMIUM_LAYOUT");
            ((ListView)findViewById(R.id.list_premium)).setAdapter(adapter);
            if(getIntent().getExtras()!=null){
            	address = getIntent().getExtras().getString("address");
            	if(getIntent().getExtras().getString("KEY_SUPERCATEG_EXPRESS_ACTIVE")!=null){
            		// The express extra is a JSON object string. Its banner uses banner_express
            		// both as the placeholder and on error.
            		imageUrl = (new JSONObject(getIntent().getExtras().getString("KEY_SUPERCATEG_EXPRESS_ACTIVE"))).optString("imagen", "");
                	if(!imageUrl.isEmpty()){
                		Picasso.with(this).load(imageUrl).error(R.drawable.banner_express).placeholder(R.drawable.banner_express).into(headerImage);
                	}
                	}else{
                		// The fallback banner shows promo_placeholder while loading and
                		// banner_express on error.
                		if(premiumSection != null){
                    		if(!premiumSection.optString("imagen", "").isEmpty()){
                    			Picasso.with(this).load(premiumSection.optString("imagen", "")).error(R.drawable.banner_express).placeholder(R.drawable.promo_placeholder).into(headerImage);
                    		}
                    	}
                	}
            	}
        } catch (Exception e) {
            e.printStackTrace();
        }
        if(showSupercategBar)
            updateCategorySelection();
        // Assigned at the end of onCreate; back handling and category clicks depend on it.
        superCategoryManager = ((ClickDeliveryApplication) getApplication()).superCategories;
    } 
    
    @Override
	protected ScreenName getScreenName() {
		return null;
	}
    
    @Override
    public void readSupercategIntent(Intent intent) {
    	super.readSupercategIntent(intent);
    	if(showSupercategBar)
        {
    		((LinearLayout)findViewById(R.id.layout_container_supercateg)).addView(supercategView);
    		buildSupercategBar(this);
        }
	}
    
    @Override
	public void onBackPressed() {
    	// With the bar shown, back clears the category history and returns the current category id
    	// with result 1126, instead of the normal back behaviour.
    	if(showSupercategBar){
			Intent intent = new Intent();
			superCategoryManager.clearHistory();
			intent.putExtra("ID_SUPER_CATEG",
					superCategoryManager.getCurrentItem().getItemId());
			setResult(1126,
					intent);
			finish();
    	}
    	else{
    		super.onBackPressed();
    	}
	}

    public void onRestaurantSelected(int position) {
        // Offline taps only show a toast; no screen is opened.
        if(NetworkUtils.isOnline(this))
            openRestaurant(position);
        else
            Toast.makeText(this, R.string.msg_network_need, Toast.LENGTH_SHORT).show();
    } 

    @Override
    public void onItemClick(AdapterView<?> parentView, View childView,
            int position, long id) {        
        onRestaurantSelected(position);
    }

    /**
     * Example: the first restaurant row arrives as position 1 and maps to adapter index 0.
     */
    public void openRestaurant(int position) {

        // The list has a header view, so adapter positions are shifted by one
        openMenu(adapter.getRestaurant(position - 1));
    }

    private void openMenu(JSONObject restaurantData) {
    if (restaurantData != null) {
    	try {
                // Only estado 1 opens the menu. A missing "estado" defaults to -1 and is treated
                // as closed.
                if (restaurantData.optInt("estado", -1) == 1) {
                    Intent intent = new Intent(this,
                            MenuRestaurantActivity.class);
                    // With "establecimiento_id", the id comes from that field and the whole object
                    // is passed as "product_express". Otherwise "id" is required and throws
                    // JSONException if absent.
                    if (restaurantData.has("establecimiento_id")) {
                    	intent.putExtra("restaurant_id", restaurantData
                                .getString("establecimiento_id"));
                    	intent.putExtra("product_express", restaurantData.toString());
                    } else {
                    	intent.putExtra("restaurant_id",
                                restaurantData.getString("id"));
                    }
                    
                    intent.putExtra("destacado", restaurantData.optString("destacado","0")); 
                    intent.putExtra("gps",gps);
                    intent.putExtra("address", address);
                    intent.putExtra("FROM_PROMO", false); 
                    
                    // Started for a result with request code 13, then the search is logged as
                    // successful.
                    startActivityForResult(intent, 13);
                    logRestaurantSearch(restaurantData, true, headerView.findViewById(R.id.filter_edit_text));
                } else {
                	logRestaurantSearch(restaurantData, false, headerView.findViewById(R.id.filter_edit_text));
                	DeliveryUtils.showInfoDialogResId(this, R.string.tittle_restaurant_closed,
                            R.string.msg_restaurant_closed);
                }
    	} catch (JSONException e) {
    		e.printStackTrace();
    	}

        }
    }

	@Override
	public void onClick(View view) {
		Intent intent = new Intent();
		// The tag of each category view is read as an Integer id. A result is set and the screen
		// finishes only when the item exists and selectItem returns true.
		intent.putExtra("ID_SUPER_CATEG", (Integer) view.getTag());
		CartItem cartItem = superCategoryManager.getItem((Integer) view.getTag());
		if(cartItem!=null){
			intent.putExtra("NAME_SUPER_CATEG", cartItem.getName());
			if (superCategoryManager.selectItem(cartItem.getItemId())) {
				setResult(1126, intent);
				finish(); 
			}
		}
		
		
	}

    /*FILTER RESTAURANT METHODS */

    private void filterRestaurants(CharSequence s) {
        if(adapter != null)
        	adapter.setRestaurants(searchRestaurants(s.toString()));
    }

    @SuppressLint("DefaultLocale")
	public JSONArray searchRestaurants(String s){
		// Null data yields an empty result instead of throwing.
		JSONArray jsonArray = premiumData != null ? premiumData : new JSONArray();
		JSONArray filteredArray = new JSONArray();
        for (int i = 0; i < jsonArray.length(); i++) {
        	try {
        		JSONObject jsonObject = jsonArray.getJSONObject(i);
        		// Case-insensitive substring match, e.g. "piz" matches "Pizza House"; an empty
        		// query matches every entry. Entries without "nombre" are skipped through the
        		// per-item catch.
        		if (jsonObject.getString("nombre").toUpperCase()
        				.contains(s.toString().toUpperCase())) {
        			filteredArray.put(jsonObject);
        		}
        	} catch (JSONException e) {
        		e.printStackTrace();
        	}
    	}
		
		return filteredArray;
	}
    
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {        
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        filterRestaurants(s);
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
