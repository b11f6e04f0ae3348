/*
 * Supplies one AddressDetailFragment per address for a view pager, each built from that address's
 * JSON object plus the shared selected index. setAddresses must run before the pager asks for
 * pages, since getCount reads the array.
 */
package com.mivirel.android.domiciliosbogota.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.mivirel.android.domiciliosbogota.ui.fragments.AddressDetailFragment;

import org.json.JSONArray;
import org.json.JSONException;

public class AddressPagerAdapter extends FragmentPagerAdapter {

	private JSONArray addresses;
	private int selectedIndex;
	
	public AddressPagerAdapter(FragmentManager fm) {
		super(fm);
	}
	
	public void setAddresses(JSONArray addresses, int selectedIndex) {
		this.addresses = addresses;
		this.selectedIndex = selectedIndex;
	}

	// Fragment for the page at the given index
	@Override
	public Fragment getItem(int index) {
		Fragment fragment = null;
        try {
			// An index that holds no JSON object yields a null fragment after the JSONException is
			// logged.
			fragment = AddressDetailFragment.newInstance(addresses.getJSONObject(index), selectedIndex);
		} catch (JSONException e) {
			e.printStackTrace();
		}
        return fragment;
	}

	// Number of pages
	@Override
	public int getCount() {
		return addresses.length();
	}

}
