/*
 * Shows a user's past orders from a JSON array as list rows with the restaurant name, hour,
 * formatted total, status label and logo. The constructor parses the city configuration JSON kept
 * in SharedPreferences and keeps its Currency object. DeliveryUtils.formatMoney uses that object
 * for every row total. getView inflates order_row only when no recycled view is passed and stores
 * an OrderViewHolder as its tag. It then rebinds every field from the order at that position.
 */
package com.mivirel.android.domiciliosbogota.adapter;

import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivirel.android.domiciliosbogota.ui.HistoricalOrderActivity;
import com.mivirel.android.domiciliosbogota.util.DeliveryUtils;
import com.mivirel.android.domiciliosbogota.util.ImageResizeTransform;
import com.mivirel.android.peru.R;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoricalOrderAdapter extends BaseAdapter {

	private JSONArray orders;
	private LayoutInflater inflater;
	private JSONObject currency;
	private HistoricalOrderActivity activity;
	
	/**
	 * Delegates to getOrder, so callers get an empty JSONObject instead of null for a bad
	 * position.
	 */
	@Override
	public Object getItem(int position) {
		return getOrder(position);
	}

	public HistoricalOrderAdapter(HistoricalOrderActivity activity, JSONArray orders,
			LayoutInflater inflater, SharedPreferences preferences) {
		this.orders = orders;
		this.inflater = inflater;
		this.activity=activity;
		try {
			// If the preference is absent, or its JSON has no Currency object, parsing throws and
			// currency becomes an empty object, which formatMoney then receives.
			currency = JSONObjectInstrumentation.init(preferences.getString("JSON_INIT_CONFIG_CITY", "")).getJSONObject("Currency");
		} catch (JSONException e) {
			currency = new JSONObject();
			e.printStackTrace();
		}
	}

	@Override
	public int getCount() {
		return orders.length();
	}

	/**
	 * Never returns null: an index outside the array or a non-object element is logged and
	 * replaced by a new empty JSONObject.
	 */
	public JSONObject getOrder(int position) {
		JSONObject order;
		try {
			order = this.orders.getJSONObject(position);
		} catch (JSONException e) {
			e.printStackTrace();
			order = new JSONObject();
		}
		return order;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			
			v = inflater.inflate(R.layout.order_row, null);
			OrderViewHolder holder = new OrderViewHolder();
			holder.name = (TextView) v.findViewById(R.id.lab_name);
			holder.hour = (TextView) v.findViewById(R.id.text_var_hour);
			holder.status = (TextView) v.findViewById(R.id.lab_status);
			holder.total = (TextView) v.findViewById(R.id.text_var_value);
			holder.logo=(ImageView)v.findViewById(R.id.logo);
			v.setTag(holder);
		}

		// The holder is read from the tag on both paths, because a fresh view has just had its
		// holder attached above.
		OrderViewHolder holder = (OrderViewHolder) v.getTag();

		try {

			// getString throws when a key is missing and skips every later field, so those views
			// keep what the recycled row last showed.
			holder.name.setText(orders.getJSONObject(position).getString(
					"establecimiento_nombre"));
			holder.hour.setText(orders.getJSONObject(position).getString("hora"));
			holder.total.setText(DeliveryUtils.formatMoney(orders.getJSONObject(position).getDouble("total"), currency));
			
			// Only estado_id values "2", "1" and "4" set the status; any other value shows none,
			// not the status of the order the recycled row showed before.
			holder.status.setText("");
			if (orders.getJSONObject(position).getString("estado_id")
					.equals("2")) {
				holder.status.setText("CONFIRMADO");
				holder.status.setTextColor(inflater.getContext().getResources().getColor(R.color.green));
			}
			if (orders.getJSONObject(position).getString("estado_id")
					.equals("4")) {
				holder.status.setText("RECHAZADO");
				holder.status.setTextColor(inflater.getContext().getResources().getColor(R.color.red));
			}
			if (orders.getJSONObject(position).getString("estado_id")
					.equals("1")) {
				holder.status.setText("RECIBIDO");
				holder.status.setTextColor(inflater.getContext().getResources().getColor(R.color.light_blue_2));
			}

			// The logo URL is read with getString, so a missing logo key throws before Picasso is
			// called. A failed download shows placeholder2.
			Picasso.with(activity).load(orders.getJSONObject(position).getString("logo"))
					.transform(new ImageResizeTransform(5, 0)).fit()
					.placeholder(R.drawable.placeholder2).error(R.drawable.placeholder2)
					.into(holder.logo);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return v;
	}

	/**
	 * Caches the row's child views. As a non-static inner class, each instance also holds a
	 * reference to the adapter.
	 */
	class OrderViewHolder {
		TextView name;
		TextView hour;
		TextView total;
		TextView status;
		ImageView logo;
	}
}
