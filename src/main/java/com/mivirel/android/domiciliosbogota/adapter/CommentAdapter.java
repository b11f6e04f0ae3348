/*
 * Feeds a list view with customer comments held in a JSON array, one row per array element. The
 * activity supplies the inflater and the singular and plural delivery labels, which the
 * constructor reads once and every row reuses. getView inflates a row only when no recycled view
 * is given, and stores a CommentViewHolder as the view's tag. It then fills the name, comment
 * text, date, order count, avatar and a happy or sad face from the element at that position.
 */
package com.mivirel.android.domiciliosbogota.adapter;

import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivirel.android.domiciliosbogota.ui.CheckoutBaseActivity;
import com.mivirel.android.domiciliosbogota.util.ImageResizeTransform;
import com.mivirel.android.peru.R;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class CommentAdapter extends BaseAdapter {

	private JSONArray comments;
	private CheckoutBaseActivity activity;
	private LayoutInflater inflater;
	private String pluralText;
	private String singleText;

	private HashMap<String, String> stringMap = new HashMap<String, String>();

	public CommentAdapter(JSONArray comments, CheckoutBaseActivity activity) {
		this.activity = activity;
		this.comments = comments;
		this.inflater = activity.getLayoutInflater();
		pluralText = activity.getResources().getString(R.string.text_delivery_plural);
		singleText = activity.getResources().getString(R.string.text_delivery_single);
	}

	@Override
	public int getCount() {
		return comments.length();
	}

	@Override
	public Object getItem(int position) {

		Object o = null;
		try {
			// Returns null when the array has no element at this position, because the
			// JSONException is only logged.
			o = this.comments.get(position);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return o;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	private void bindViews(CommentViewHolder holder, View v) {
		holder.userImage = (ImageView) v.findViewById(R.id.img_user);
		holder.userName = (TextView) v.findViewById(R.id.text_name_user);
		holder.comment = (TextView) v.findViewById(R.id.text_comment);
		holder.faceImage = (ImageView) v.findViewById(R.id.img_commnent_face);
		holder.date = (TextView) v.findViewById(R.id.text_date_comments);
		holder.deliveryCount = (TextView) v.findViewById(R.id.text_num_delivery);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CommentViewHolder holder;
		if (convertView == null) {
			View v = inflater.inflate(R.layout.item_comment_restaurant, null);
			holder = new CommentViewHolder();
			// Each child view is looked up once here, so later rebinds of a recycled row skip
			// findViewById.
			bindViews(holder, v);
			convertView = v;
			convertView.setTag(holder);
		} else
			holder = (CommentViewHolder) convertView.getTag();

		try {
			// The keys looked up are the lowercase "usuario" and "comentario"; a missing key gives
			// an empty text instead of throwing.
			holder.userName.setText(comments.getJSONObject(position).optString("Usuario".toLowerCase(), ""));
			holder.comment.setText(comments.getJSONObject(position).optString("comentario".toLowerCase(), ""));
			// Keeps only the text before the first space, so "A B" becomes "A". Splitting always
			// yields at least one element, so index 0 cannot fail.
			String fecha = comments.getJSONObject(position).optString("fecha", "").split(" ")[0];
			holder.date.setText(fecha);

			// Only the exact text "1" takes the singular label, and every other value takes the
			// plural. For example, "3" shows "3", a space and the plural label.
			if (comments.getJSONObject(position).optString("pedidos_usuario", "").equalsIgnoreCase("1"))
				holder.deliveryCount.setText(comments.getJSONObject(position).optString("pedidos_usuario", "") + " " + singleText);
			else
				holder.deliveryCount.setText(comments.getJSONObject(position).optString("pedidos_usuario", "") + " " + pluralText);

			// The request is tagged with the row's JSON object, which lets Picasso group requests
			// by that object. The same placeholder covers both loading and a failed load.
			Picasso.with(activity).load(Uri.parse(comments.getJSONObject(position).optString("imagen")))
					.tag(comments.getJSONObject(position)).transform(new ImageResizeTransform(120, 0)).fit()
					.placeholder(R.drawable.placeholder).error(R.drawable.placeholder)
					.into(holder.userImage);

			// A missing positivo counts as positive and shows the happy face.
			if (comments.getJSONObject(position).optBoolean("positivo", true))
				holder.faceImage.setImageResource(R.drawable.happyface);
			else
				holder.faceImage.setImageResource(R.drawable.sadface);

		} catch (JSONException e) {
			// Reached only when the position holds no JSON object; the row then keeps whatever the
			// recycled view showed before.
			e.printStackTrace();
		}

		return convertView;
	}

	/**
	 * Holds a row's child views so that recycled rows are rebound without new lookups.
	 */
	private static class CommentViewHolder {
		public ImageView userImage;
		public TextView userName;
		public TextView comment;
		public ImageView faceImage;
		public TextView date;
		public TextView deliveryCount;
	}

}
