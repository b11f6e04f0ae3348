/*
 * Lists locations from a SparseArray sorted by their nombre field, and turns a row tap into either
 * a country or a city choice on the host activity. The constructor builds a sorted name list and a
 * name-to-object map, then fills items in name order. Positions therefore follow that sorted
 * order, not the SparseArray's key order. showFlags, fixed at construction, decides both whether
 * rows show a flag image and which selection onItemClick reports. The host activity must be a
 * ChangeLocationActivity, because both click handlers cast to it.
 */
package com.mivirel.android.domiciliosbogota.adapter;

import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivirel.android.domiciliosbogota.ui.ChangeLocationActivity;
import com.mivirel.android.domiciliosbogota.ui.CheckoutBaseActivity;
import com.mivirel.android.domiciliosbogota.util.Logger;
import com.mivirel.android.peru.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationAdapter extends BaseAdapter implements OnItemClickListener {

	private LayoutInflater inflater;
	private ArrayList<JSONObject> items;
	private CheckoutBaseActivity activity;
	private boolean showFlags;

	/**
	 * Names in ascending order, used with locationsByName to order items; both are filled only in
	 * the constructor.
	 */
	List<String> names = new ArrayList<String>();
	/**
	 * Keyed by nombre, so of two locations that share a name only the last one read is kept. That
	 * object then appears at both sorted positions.
	 */
	HashMap<String, JSONObject> locationsByName = new HashMap<String, JSONObject>();
	
	/**
	 * 
	 * @param activ
	 *            Activity hosting the list
	 * @param locations
	 *            Locations
	 * @param showFlags
	 *            Show country flag with locations list
	 */
	public LocationAdapter(CheckoutBaseActivity activ, SparseArray<JSONObject> locations, boolean showFlags) {
		this.showFlags = showFlags;
		items = new ArrayList<JSONObject>();

		//collect all location names, kept sorted
		for(int i = 0; i < locations.size(); ++i) {
			int key = locations.keyAt(i);
			// A location without nombre throws before either collection changes, so it is left out
			// of the list.
			try {
				names.add(locations.get(key).getString("nombre"));
				locationsByName.put(locations.get(key).getString("nombre"), locations.get(key));
				// Sorting after each add keeps names ordered at every step; names read as "C",
				// "A", "B" end as "A", "B", "C".
				Collections.sort(names);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		//add the locations to items in name order
		for(int i = 0; i < names.size(); ++i) {
			items.add(locationsByName.get(names.get(i)));
		}

		this.inflater = activ.getLayoutInflater();
		this.activity = activ;
		Logger.debug("LOG DELIVERY", "test list: " + locations.toString());
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	private void bindViews(LocationViewHolder holder, View v) {
		holder.nameText = (TextView) v.findViewById(R.id.text_name_location);
		holder.flagImage = (ImageView) v.findViewById(R.id.img_flag);
		holder.checkImage = (ImageView) v.findViewById(R.id.img_check);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		LocationViewHolder holder;
		if (v == null) {
			v = inflater.inflate(R.layout.item_change_location, null);
			holder = new LocationViewHolder();
			bindViews(holder, v);
			v.setTag(holder);
			// showFlags never changes, so hiding the flag once on inflation holds for every later
			// reuse of the view.
			if (!showFlags)
				holder.flagImage.setVisibility(View.GONE);
		} else {
			holder = (LocationViewHolder) v.getTag();
		}

		try {
			holder.nameText.setText(items.get(position).getString("nombre"));
			// resIdFlag must hold a drawable resource id stored as a number in the location
			// object.
			if (showFlags)
				holder.flagImage.setImageResource(items.get(position).getInt(
						"resIdFlag"));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return v;
	}

	/**
	 * The position passed on is the index in the sorted items list, not a SparseArray key.
	 */
	private void handleFlagClick(View v, int position, long id) {
		((ChangeLocationActivity) activity).onCountrySelected(position);
	}

	private void handleCheckClick(View v, int position, long id) {
		((ChangeLocationActivity) activity).onCitySelected(position);

		// Marks the tapped row as chosen by coloring its name and showing its check image.
		TextView nameTextView = (TextView) v
				.findViewById(R.id.text_name_location);
		nameTextView.setTextColor(v.getContext().getResources()
				.getColor(R.color.light_blue_2));

		View checkImageView = v.findViewById(R.id.img_check);
		checkImageView.setVisibility(View.VISIBLE);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position,
			long id) {
		// With flags shown the list chooses a country; without them it chooses a city.
		if (showFlags)
			handleFlagClick(v, position, id);
		else
			handleCheckClick(v, position, id);

	}

	private static class LocationViewHolder {
		TextView nameText;
		ImageView flagImage;
		ImageView checkImage;
	}
}
