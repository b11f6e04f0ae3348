/*
 * Parses the order history string into a JSON array for the list adapter. On a tap, it sends the
 * tapped order, turned back into JSON text, to the detail screen. The adapter holds the array,
 * which is the only state the two steps share.
 */
package com.mivirel.android.domiciliosbogota.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.mivirel.android.domiciliosbogota.adapter.HistoricalOrderAdapter;
import com.mivirel.android.domiciliosbogota.screen.ScreenName;
import com.mivirel.android.peru.R;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The user's last orders, from the "historical" extra (the get_ultimos_pedidos array that
 * HomeActivity loaded); a row opens OrderDetailActivity with that order as the "order" extra.
 */
public class HistoricalOrderActivity extends CheckoutBaseActivity implements AdapterView.OnItemClickListener {

	private HistoricalOrderAdapter ordersAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_historical_order);

		JSONArray orders;
		// If the history extra does not parse as a JSON array, the list starts empty, so the
		// screen still opens but has no rows.
		try {
			orders = new JSONArray(getIntent().getStringExtra("historical"));
		} catch (JSONException e) {
			e.printStackTrace();
			orders = new JSONArray();
		}
		ordersAdapter = new HistoricalOrderAdapter(this, orders, getLayoutInflater(), settingsPreferences);
		ListView ordersList = (ListView) findViewById(R.id.list_historical_orders);
		ordersList.setAdapter(ordersAdapter);
		ordersList.setOnItemClickListener(this);
	}

	@Override
	protected ScreenName getScreenName() {
		return ScreenName.order_history;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(this, OrderDetailActivity.class);
		// position is the tapped row's index and is looked up in the adapter; the order goes as
		// its JSON text.
		intent.putExtra("order", ordersAdapter.getOrder(position).toString());
		startActivity(intent);
	}
}
