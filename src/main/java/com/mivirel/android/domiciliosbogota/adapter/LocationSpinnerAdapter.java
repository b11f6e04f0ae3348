/*
 * Feeds a spinner with locations taken straight from a SparseArray, in the array's ascending key
 * order rather than sorted by name. Each row shows the nombre field and, when showFlags is set,
 * the flag drawable whose id is stored under resIdFlag. indexOfLocation maps a name back to a row
 * position so that callers can preselect an entry.
 */
package com.mivirel.android.domiciliosbogota.adapter;

import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivirel.android.domiciliosbogota.ui.CheckoutBaseActivity;
import com.mivirel.android.peru.R;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationSpinnerAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private SparseArray<JSONObject> locations;
	@SuppressWarnings("unused")
	private CheckoutBaseActivity activity;
	private boolean showFlags;

	/**
	 * 
	 * @param activ Activity hosting the spinner
	 * @param locations Locations
	 * @param showFlags Show country flag with locations list
	 */

	public LocationSpinnerAdapter(CheckoutBaseActivity activ, SparseArray<JSONObject> locations, boolean showFlags) {
		this.showFlags = showFlags;
		this.locations = locations;
		this.inflater = activ.getLayoutInflater();
		this.activity = activ;
	}

	@Override
	public int getCount() {
		return locations.size();
	}

	@Override
	public Object getItem(int position) {
		// Positions are SparseArray indexes, so getItem, getView and indexOfLocation all agree on
		// what a position means.
		return locations.valueAt(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	private void bindViews(LocationSpinnerViewHolder holder, View v) {
		holder.nameText = (TextView) v.findViewById(R.id.text_name_location);
		holder.flagImage = (ImageView) v.findViewById(R.id.img_flag);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		LocationSpinnerViewHolder holder;
		if (v == null) {
			v = inflater.inflate(R.layout.item_change_location_spinner, null);
			holder = new LocationSpinnerViewHolder();
			bindViews(holder, v);
			v.setTag(holder);
			// Hiding the flag only on inflation is enough, because showFlags never changes after
			// construction.
			if (!showFlags)
				holder.flagImage.setVisibility(View.GONE);
		} else
			holder = (LocationSpinnerViewHolder) v.getTag();

		try {
			holder.nameText.setText(locations.valueAt(position).getString("nombre"));
			if (showFlags)
				holder.flagImage.setImageResource(locations.valueAt(position).getInt("resIdFlag"));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return v;
	}

	/**
	 * Scans from index 0 and stops at the first case-insensitive match of nombre, returning -1
	 * when nothing matches. For example, "lima" matches a location named "Lima".
	 */
	public int indexOfLocation(String nombre){
		int index = -1;
		boolean found = false;
		for (int i = 0; i < locations.size() && !found; i++) {
			if(locations.valueAt(i).optString("nombre","").equalsIgnoreCase(nombre)){
				index = i;
				found = true;
			}
		}
		
		return index;
	}
	
	private static class LocationSpinnerViewHolder {
		TextView nameText;
		ImageView flagImage;
	}
}
