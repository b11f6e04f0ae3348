/*
 * Shows a restaurant menu as a list whose groups are always expanded and whose children are either
 * subcategory links or rows of up to three products side by side. groupRows reshapes each group's
 * flat product array in childItems into arrays of three, after construction and on each
 * updateData. getChildView then binds either a subcategory row or the three product slots of a
 * GridRowHolder. Every bound product object gets GROUP, CHILD and SUBCHILD keys and is set as its
 * layout's tag. That lets the add, plus and minus handlers find it again, ask the activity through
 * updateProductQuantity, change QUANTITY in childItems and broadcast the change.
 */
package com.mivirel.android.domiciliosbogota.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivirel.android.domiciliosbogota.ui.MenuRestaurantActivity;
import com.mivirel.android.domiciliosbogota.ui.dialogs.MaxProductReachDialog;
import com.mivirel.android.domiciliosbogota.util.DeliveryUtils;
import com.mivirel.android.domiciliosbogota.util.ImageResizeTransform;
import com.mivirel.android.domiciliosbogota.util.Logger;
import com.mivirel.android.peru.R;
import com.squareup.picasso.Picasso;

import java.text.ParseException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MenuExpandableAdapter
   extends MenuExpandableListAdapter {

	/**
	 * Width each of a row's three product layouts gets: a third of list_menu's width when the
	 * adapter is built. A 1080 px list gives 360 px; a list not yet laid out reports width 0.
	 */
	private int           itemWidth;
	/**
	 * Application context, used for inflation, Picasso, resources and broadcasts; screens and
	 * dialogs go through the inherited activity field instead.
	 */
	private Context       context;

	/**
	 * Cached views of one inflated row_grid_3items row, which holds both a subcategory row and a
	 * product row. products keeps the views for slots 0, 1 and 2 in that order.
	 */
	static class GridRowHolder {

		LinearLayout     subCategoryRow;
		LinearLayout     productRow;
		ImageView        arrowImage;
		TextView         labelName;
		ProductHolder[]  products;
    
		GridRowHolder() {
			products = new ProductHolder[]{
					new ProductHolder(),
					new ProductHolder(),
					new ProductHolder()
			};
		}
	}
  
	/**
	 * Views of one product slot; productRowLayout carries the slot's product JSONObject as its tag
	 * for the click handlers.
	 */
	static class ProductHolder {
		TextView    nameText;
		TextView    priceText;
		TextView    descText;
		ImageView   productImage;
		Button      addButton;
		Button      plusButton;
		Button      minusButton;
		LinearLayout productRowLayout;
		TextView    counterText;
	}

	public MenuExpandableAdapter(LayoutInflater inflater, JSONArray parents,
			String restaurantData, String restaurantDiscount, SharedPreferences prefs, MenuRestaurantActivity act) {
		super(inflater, parents, restaurantData, restaurantDiscount, prefs, act);

		context                            = act.getApplicationContext();
		View listView                      = act.findViewById(R.id.list_menu );
		itemWidth                          = listView.getWidth() / 3;
		
		try {
			// A JSONException stops the loop, so groups after the failing one keep their flat
			// product arrays.
			groupRows();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	// Splits the products of every group that is not a subcategory list into rows of three
	private void groupRows() throws JSONException {
		// Slots per row; it must match the three ProductHolder entries and the three product
		// layouts in the row.
		final int max = 3;
		
		int groupCount = childItems.length();
		for (int i = 0; i < groupCount; i++) {
			
			JSONArray productsArray = new JSONArray();
			JSONArray auxProducts = childItems.getJSONArray(i);
			int childCount = auxProducts.length();
			
			// A group whose first child has isSubcategory true is kept as single objects, which
			// getChildView shows as subcategory rows. An empty group skips this test and becomes
			// an empty array.
			if (childCount >0 && auxProducts.optJSONObject(0).optBoolean("isSubcategory", false)) {
				childItems.put(i, auxProducts);
				continue;
			}
			
			boolean isFinished = false;
			// With 7 products, j is 0 and then 3, giving two full rows. At 6, get(7) throws, which
			// yields a last row of one and ends the loop.
			for (int j = 0; j < childCount && !isFinished; j+=max) {
				
				JSONArray childArray = new JSONArray();
				
				try {
					// JSONArray.get throws once j + n passes the end, which is how the short last
					// row is found; items already put stay in childArray and are still added
					// below.
					childArray.put(auxProducts.get(j + 0));
					childArray.put(auxProducts.get(j + 1));
					
					childArray.put(auxProducts.get(j + 2));
						
				} catch (JSONException e) {
					isFinished = true;
					Logger.debug("LOG DELIVERY", "max lenght reached, exception catched.");
				}
				
				Logger.debug("LOG DELIVERY", childArray.toString());
				productsArray.put(childArray);
			}
			
			// The group entry now holds arrays of up to three products, which getChildView tells
			// apart from subcategory objects.
			childItems.put(i, productsArray);
		}
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Counts rows of three, or subcategory entries, not products; a missing group gives 0.
		int result = 0;
		try {
			JSONArray items = childItems.getJSONArray(groupPosition);
			result = items.length();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return result;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are plain positions, which is why hasStableIds reports false.
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	/**
	 * slot is the index 0 to 2 in the row, not the list child position.
	 * "descripcion", "precio", "nombre", "QUANTITY" and "img_url" must be present, or a
	 * JSONException stops the binding part way.
	 */
	private void bindProduct(GridRowHolder holder, JSONObject object, int slot) 
			throws JSONException, ParseException {
    
		holder.products[slot].nameText.setText(object.getString("nombre"));
        
		holder.products[slot].priceText.setText(
				DeliveryUtils.formatMoneyFromString(object.getString("precio"), currency));
        
		// A blank or whitespace-only description shows the text_no_description string.
		if (object.getString("descripcion").trim().isEmpty()) {
			holder.products[slot].descText.setText(
					context.getResources().getText(R.string.text_no_description));
		} else {
			holder.products[slot].descText.setText(
					object.optString(
							"descripcion", 
							context.getResources().getText(R.string.text_no_description).toString()));
		}
    
		holder.products[slot].productImage.setVisibility(View.VISIBLE);   
		holder.products[slot].addButton.setOnClickListener(onAddClickListener);
		holder.products[slot].plusButton.setOnClickListener(onPlusClickListener);
		holder.products[slot].minusButton.setOnClickListener(onMinusClickListener);
    
		// A positive QUANTITY shows the counter and the plus and minus container in place of the
		// add button; 0 or less shows the add button alone.
		if (object.getInt("QUANTITY") > 0) {
			holder.products[slot].counterText.setText("" + object.getInt("QUANTITY"));
			holder.products[slot].addButton.setVisibility(View.GONE);
			holder.products[slot].counterText.setVisibility(View.VISIBLE);
			((LinearLayout)holder.products[slot].plusButton.getParent()).setVisibility(View.VISIBLE);
		} else {
			holder.products[slot].counterText.setText("-");
			holder.products[slot].counterText.setVisibility(View.INVISIBLE);
			holder.products[slot].addButton.setVisibility(View.VISIBLE);
			((LinearLayout)holder.products[slot].plusButton.getParent()).setVisibility(View.GONE);
		}
    
		String url = object.getString("img_url");
		holder.products[slot].productImage.setVisibility(View.VISIBLE);
		// The literal text "null" or an empty value loads the local placeholder, with the same
		// resize transform used for real images.
		if (url.matches("null") || url.isEmpty()) {
			Picasso.with(context).load(R.drawable.placeholder2).transform(new ImageResizeTransform(8, 0)).fit().placeholder(R.drawable.placeholder2).error(R.drawable.placeholder2).into(holder.products[slot].productImage);
		} else {
			Picasso.with(context).load(url).transform(new ImageResizeTransform(8, 0)).fit().placeholder(R.drawable.placeholder2).error(R.drawable.placeholder2).into(holder.products[slot].productImage);
		}
	}
	
	private void bindViews(GridRowHolder holder, View convertView) {
		holder.subCategoryRow = (LinearLayout)convertView.findViewById(R.id.sub_category_row);
		holder.arrowImage     = (ImageView)convertView.findViewById(R.id.rigth_row);
		holder.labelName      = (TextView)convertView.findViewById(R.id.lab_product_name);
		
		// The listener reads the tag at click time, so a recycled row opens the subcategory it
		// currently shows, not the one it was inflated for.
		holder.subCategoryRow.setOnClickListener(
				new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						JSONObject object = (JSONObject)v.getTag();
						Logger.debug("LOG DELIVERY", "onclick plus childPosition grid: " + object.toString());
						try {
							activity.getSubcategoryTitle().setText(object.getString("nombre"));
							activity.showSubcategory(object.toString());
							
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
		
		// Slot views are found by per-slot ids; bindProduct and the click handlers index products
		// by the same slot number, 0 to 2.
		holder.productRow     = (LinearLayout)convertView.findViewById(R.id.product_row);
		holder.products[0].nameText = (TextView)convertView.findViewById(R.id.text_name_product);
		holder.products[0].priceText = (TextView)convertView.findViewById(R.id.text_price_product);	
		holder.products[0].descText = (TextView)convertView.findViewById(R.id.text_name_desc);
		holder.products[0].productImage = (ImageView)convertView.findViewById(R.id.img_menu);
		holder.products[0].addButton = (Button)convertView.findViewById(R.id.layout_button_add);
		holder.products[0].plusButton = (Button)convertView.findViewById(R.id.button_plus);
		holder.products[0].minusButton = (Button)convertView.findViewById(R.id.button_minus);
		holder.products[0].productRowLayout = (LinearLayout)convertView.findViewById(R.id.layout_product1);
		holder.products[0].counterText = (TextView)convertView.findViewById(R.id.text_counter);
		
		holder.products[1].nameText = (TextView)convertView.findViewById(R.id.text_name_product2);
		holder.products[1].priceText = (TextView)convertView.findViewById(R.id.text_price_product2);	
		holder.products[1].descText = (TextView)convertView.findViewById(R.id.text_name_desc2);
		holder.products[1].productImage = (ImageView)convertView.findViewById(R.id.img_menu2);
		holder.products[1].addButton = (Button)convertView.findViewById(R.id.layout_button_add2);
		holder.products[1].plusButton = (Button)convertView.findViewById(R.id.button_plus2);
		holder.products[1].minusButton = (Button)convertView.findViewById(R.id.button_minus2);
		holder.products[1].productRowLayout = (LinearLayout)convertView.findViewById(R.id.layout_product2);
		holder.products[1].counterText = (TextView)convertView.findViewById(R.id.text_counter2);
		
		holder.products[2].nameText = (TextView)convertView.findViewById(R.id.text_name_product3);
		holder.products[2].priceText = (TextView)convertView.findViewById(R.id.text_price_product3);	
		holder.products[2].descText = (TextView)convertView.findViewById(R.id.text_name_desc3);
		holder.products[2].productImage = (ImageView)convertView.findViewById(R.id.img_menu3);
		holder.products[2].addButton = (Button)convertView.findViewById(R.id.layout_button_add3);
		holder.products[2].plusButton = (Button)convertView.findViewById(R.id.button_plus3);
		holder.products[2].minusButton = (Button)convertView.findViewById(R.id.button_minus3);
		holder.products[2].productRowLayout = (LinearLayout)convertView.findViewById(R.id.layout_product3);
		holder.products[2].counterText = (TextView)convertView.findViewById(R.id.text_counter3);
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		
		GridRowHolder holder;
		
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.row_grid_3items, parent, false);
			holder = new GridRowHolder();
			
			// Widths are set only when a row is inflated, so a recycled row keeps the itemWidth it
			// was given then.
			View row = convertView.findViewById(R.id.layout_product1);
			row.getLayoutParams().width = itemWidth;
			
			row = convertView.findViewById(R.id.layout_product2);
			row.getLayoutParams().width = itemWidth;
			
			row = convertView.findViewById(R.id.layout_product3);
			row.getLayoutParams().width = itemWidth;
			
			bindViews(holder, convertView);
			convertView.setTag(holder);
			
		} else {
			holder = (GridRowHolder) convertView.getTag();
			
		}
		
		try {
			
			Object item = childItems.getJSONArray(groupPosition).get(childPosition);
			// A JSONObject here is a subcategory entry left intact by groupRows; otherwise the
			// child is a JSONArray row of products.
			if (item instanceof JSONObject) {
				
				holder.productRow.setVisibility(View.GONE);
				holder.subCategoryRow.setVisibility(View.VISIBLE);
				holder.arrowImage.setImageResource(R.drawable.arrow_right);
				
				JSONObject object = childItems.getJSONArray(groupPosition).getJSONObject(childPosition);
				// These keys are put on the object read from childItems, so the click handler can
				// locate it again later.
				object.put("GROUP", groupPosition);
				object.put("CHILD", childPosition);
				object.put("SUBCHILD", 0);
				
				holder.subCategoryRow.setTag(object);
				holder.labelName.setText(object.getString("nombre"));
				
			} else {
				
				holder.subCategoryRow.setVisibility(View.GONE);
				holder.productRow.setVisibility(View.VISIBLE);
				
				int count = childItems.getJSONArray(groupPosition).getJSONArray(childPosition).length();
				
				// The last row of a 7-product group has count 1, so slot 0 is bound and slots 1
				// and 2 are blanked.
				for (int slot = 0; slot < 3; slot++) {
					if (slot < count) {
						
						View layoutHolder = (ViewGroup) holder.products[slot].nameText.getParent();
						layoutHolder.setVisibility(View.VISIBLE);
	          
						JSONObject object = childItems.getJSONArray(groupPosition).getJSONArray(childPosition).getJSONObject(slot);
						object.put("GROUP", groupPosition);
						object.put("CHILD", childPosition);
						object.put("SUBCHILD", slot);
	        	
						holder.products[slot].productRowLayout.setTag(object);
						bindProduct(holder, object, slot);
					} else {
						holder.products[slot].nameText.setText("");
						holder.products[slot].priceText.setText("");
						holder.products[slot].descText.setText("");
						Picasso.with(context).load(R.drawable.placeholder2).transform(new ImageResizeTransform(8, 0)).fit().into(holder.products[slot].productImage);
						View layoutHolder = (ViewGroup) holder.products[slot].nameText.getParent();
						// INVISIBLE rather than GONE keeps the empty slots' space, so a short
						// row's products keep the same width and column as full rows.
						layoutHolder.setVisibility(View.INVISIBLE);
					}
				}
			}
		} catch (JSONException e) {
			// A JSONException or ParseException leaves the row partly bound and still returns it.
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}
	
		return convertView;

	}
	
	/**
	 * One instance of each listener is shared by every slot of every row; the handlers tell slots
	 * apart only through view tags.
	 */
	View.OnClickListener onAddClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			onAddButtonClick(v);
		}
		
	};
	
	View.OnClickListener onMinusClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			onMinusButtonClick(v);
		}
	};

	View.OnClickListener onPlusClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			onPlusButtonClick(v);		
		}
	};
	
	private void onAddButtonClick(View v) {
		// Depends on the layout nesting: the add button's grandparent is the tagged product
		// layout, and its fourth ancestor is the row holding the GridRowHolder tag. Changing the
		// nesting in row_grid_3items breaks the casts or yields the wrong tag.
		ViewGroup itemHolder = (ViewGroup) v.getParent().getParent();
		ViewGroup rowHolder = (ViewGroup) v.getParent().getParent().getParent().getParent();
		
		GridRowHolder holderRow = (GridRowHolder) rowHolder.getTag();
		JSONObject object = (JSONObject)itemHolder.getTag();
		Logger.debug("LOG DELIVERY", "onclick plus childPosition grid: " + object.toString());
		try {
			addItem(object, itemHolder, holderRow);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void onPlusButtonClick(View v) {
		// This is one level deeper than onAddButtonClick because the plus button sits inside its own
		// container.
		ViewGroup itemHolder = (ViewGroup) v.getParent().getParent().getParent();
		
		// Likewise the row view is five levels up from the plus button; onMinusButtonClick uses
		// the same depths.
		ViewGroup rowHolder = (ViewGroup) v.getParent().getParent().getParent().getParent().getParent();
		
		GridRowHolder holderRow = (GridRowHolder) rowHolder.getTag();
		JSONObject object = (JSONObject)itemHolder.getTag();
		Logger.debug("LOG DELIVERY", "onclick plus childPosition grid: " + object.toString());
		
		Logger.debug("LOG DELIVERY", "onclick plus childPosition grid holderRow : " + holderRow);
		
		try {
			addItem(object, itemHolder, holderRow);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void addItem(JSONObject object, ViewGroup itemHolder, GridRowHolder holderRow) throws JSONException {
		// These keys exist only if getChildView bound the slot, since that is where they are put
		// on the object.
		int groupPosition = object.getInt("GROUP");
		int childPosition = object.getInt("CHILD");
		int slot = object.getInt("SUBCHILD");

		// The activity decides whether one more is allowed; on false, QUANTITY stays as it was and
		// the limit dialog is shown.
		if (activity.updateProductQuantity(object, true)) {
			int count = childItems.getJSONArray(groupPosition).getJSONArray(childPosition).getJSONObject(slot).getInt("QUANTITY");
			// The count lives in childItems, so a later rebind of the row shows the same number;
			// for example, 2 becomes 3.
			childItems.getJSONArray(groupPosition).getJSONArray(childPosition).getJSONObject(slot).put("QUANTITY", count + 1);
			int newCount = childItems.getJSONArray(groupPosition).getJSONArray(childPosition).getJSONObject(slot).getInt("QUANTITY");     
			
			Logger.debug("LOG DELIVERY", "onclick plus childPosition grid: " + holderRow.products[slot]);
			holderRow.products[slot].counterText.setText("" + newCount);
			if (newCount > 0) {
				holderRow.products[slot].addButton.setVisibility(View.GONE);
				((LinearLayout)holderRow.products[slot].plusButton.getParent()).setVisibility(View.VISIBLE);
				holderRow.products[slot].counterText.setVisibility(View.VISIBLE);
			} 
			
			object.put("readable_extras", "");
			// ACTION 1 marks an addition; DATA is the tagged object as JSON text, including its
			// GROUP, CHILD and SUBCHILD keys.
			Intent updateMenuIntent = new Intent ("com.mivirel.android.domicilios.action.updateitemscount");
			updateMenuIntent.putExtra("ACTION", 1);
			updateMenuIntent.putExtra("DATA", object.toString());
			context.sendBroadcast(updateMenuIntent);
		} else {
			MaxProductReachDialog dialog = new MaxProductReachDialog();
            
			Bundle bundle = new Bundle();
			// getString throws if "restringir" is missing, and then no dialog is shown.
			bundle.putString("restringir", object.getString("restringir"));
            
			dialog.setArguments(bundle);
			dialog.show(activity.getSupportFragmentManager(), "maxReach");
		}
	}
	
	private void onMinusButtonClick(View v) {
		ViewGroup itemHolder = (ViewGroup) v.getParent().getParent().getParent();
		
		ViewGroup rowHolder = (ViewGroup) v.getParent().getParent().getParent().getParent().getParent();
		
		GridRowHolder holderRow = (GridRowHolder) rowHolder.getTag();
		JSONObject object = (JSONObject)itemHolder.getTag();
		Logger.debug("LOG DELIVERY", "onclick plus childPosition grid: " + object.toString());
		
		try {
			removeItem(object, itemHolder, holderRow);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void removeItem(JSONObject object, ViewGroup itemHolder, GridRowHolder holderRow) throws JSONException {
		int groupPosition = object.getInt("GROUP");
		int childPosition = object.getInt("CHILD");
		int slot = object.getInt("SUBCHILD");
		// Unlike addItem, the result is not checked: the local count and the broadcast follow on
		// either way.
		activity.updateProductQuantity(object, false);
		
		int count = childItems.getJSONArray(groupPosition).getJSONArray(childPosition).getJSONObject(slot).getInt("QUANTITY");
		// A count of 3 becomes 2 and stays shown; a count of 1 or 0 is set to 0, and the slot goes
		// back to the add button.
		if (count-1 > 0) {
			childItems.getJSONArray(groupPosition).getJSONArray(childPosition).getJSONObject(slot).put("QUANTITY", count-1);
			int newCount = childItems.getJSONArray(groupPosition).getJSONArray(childPosition).getJSONObject(slot).getInt("QUANTITY");
			holderRow.products[slot].counterText.setText("" + newCount);
			holderRow.products[slot].counterText.setVisibility(View.VISIBLE);
		} else {
			childItems.getJSONArray(groupPosition).getJSONArray(childPosition).getJSONObject(slot).put("QUANTITY", 0);
			holderRow.products[slot].counterText.setText("-");
			holderRow.products[slot].addButton.setVisibility(View.VISIBLE);
			((LinearLayout)holderRow.products[slot].plusButton.getParent()).setVisibility(View.GONE);
			holderRow.products[slot].counterText.setVisibility(View.GONE);
		}
		
		Intent updateMenuIntent = new Intent ("com.mivirel.android.domicilios.action.updateitemscount");
		// ACTION 2 marks a removal, sent even when QUANTITY was already 0.
		updateMenuIntent.putExtra("ACTION", 2);
		updateMenuIntent.putExtra("DATA", object.toString());
		context.sendBroadcast(updateMenuIntent);
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public void updateData(JSONArray items) {
		groups = items;
		// childItems is rebuilt flat before groupRows runs, since groupRows expects ungrouped
		// product arrays; if it throws, notifyDataSetChanged is skipped.
		childItems = buildChildItems(groups, false);
		try {
			groupRows();
			notifyDataSetChanged();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		View v = super.getGroupView(groupPosition, isExpanded, convertView, parent);
		((ExpandableListView)parent).expandGroup(groupPosition);
		
		return v;
	}
}
