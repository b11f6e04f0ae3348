/*
 * Pages a ViewPager through a fixed list of prebuilt views. It adds the view at a position to the
 * container when the pager asks for that page and removes it when the pager drops the page.
 */
package com.mivirel.android.domiciliosbogota.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class ViewPagerAdapter extends PagerAdapter {

	ArrayList<View> views = new ArrayList<View>();
	ArrayList<String> titles = new ArrayList<String>();
	
	public ViewPagerAdapter(ArrayList<View> vistas, ArrayList<String> titulo){
		this.views = vistas;
		this.titles = titulo;
	}
	
	@Override
	public int getCount() {
		return views.size();
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the view itself as the page key, so an identity comparison
		// matches each page to its view.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View v = views.get(position);
		container.addView(v);
		
		return v;
	}
}
