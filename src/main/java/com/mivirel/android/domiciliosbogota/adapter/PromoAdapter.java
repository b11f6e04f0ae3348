/*
 * Shows restaurant promotions as list rows and opens the promoted restaurant's menu when a row is
 * tapped. The constructor replaces the given array with a filtered copy, so every later count,
 * bind and click works only on the kept entries. getView fills each recycled promo_row through a
 * PromoViewHolder with the name, a Picasso-loaded image, a highlight background, an exclusive
 * badge and a rating. onItemClick checks connectivity, reports the click through the activity and
 * starts MenuRestaurantActivity for a result, carrying the promo's ids and flags as extras.
 */
package com.mivirel.android.domiciliosbogota.adapter;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mivirel.android.domiciliosbogota.ui.CheckoutBaseActivity;
import com.mivirel.android.domiciliosbogota.ui.MenuRestaurantActivity;
import com.mivirel.android.domiciliosbogota.util.NetworkUtils;
import com.mivirel.android.peru.R;
import com.crashlytics.android.Crashlytics;
import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PromoAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

    /**
     * Holds the filtered copy after construction, not the array the caller passed in.
     */
    private JSONArray promos;
    private LayoutInflater inflater;
    private boolean hasHeaderRow;
    private CheckoutBaseActivity activity;

    public PromoAdapter(JSONArray promos, LayoutInflater inflater,
                        boolean hasHeaderRow, CheckoutBaseActivity activity) {
        this.promos = promos;
        this.inflater = inflater;
        this.hasHeaderRow = hasHeaderRow;
        this.activity = activity;
        filterPromos();
    }

    /**
     * Builds a new array of the entries isValidPromo accepts, keeping their order; for [A, B with
     * event show_menudeldia_list, C with categorias_establecimiento_id], only A remains.
     */
    private void filterPromos() {
        JSONArray filteredPromos = new JSONArray();
        int numberOfPromos = promos.length();
        for (int i = 0; i < numberOfPromos; i++) {
            JSONObject promo = promos.optJSONObject(i);
            if (isValidPromo(promo)) {
                filteredPromos.put(promo);
            }
        }
        promos = filteredPromos;
    }

    /**
     * Rejects entries that are not objects (optJSONObject gives null), entries whose event matches
     * show_menudeldia_list ignoring case, and any entry with a categorias_establecimiento_id key,
     * whatever its value.
     */
    private boolean isValidPromo(JSONObject promo) {
        return promo != null
                && !promo.optString("event").equalsIgnoreCase("show_menudeldia_list")
                && !promo.has("categorias_establecimiento_id");
    }

    public int getCount() {
        return promos.length();
    }

    public Object getItem(int position) {
        return getPromo(position);
    }

    /**
     * With a header row, position n reads promo n - 1; position 0 asks for index -1, which throws
     * and yields an empty JSONObject.
     */
    public JSONObject getPromo(int position) {
        JSONObject promo = null;
        try {
            promo = hasHeaderRow ? this.promos.getJSONObject(position - 1)
                    : this.promos.getJSONObject(position);
        } catch (JSONException e) {
            e.printStackTrace();
            promo = new JSONObject();
        }
        return promo;
    }

    public long getItemId(int position) {
        return 0;
    }

    /**
     * Child views of one promo_row, found once when the row is inflated and reused while it is
     * recycled.
     */
    class PromoViewHolder {
        TextView titleView;
        ImageView imageView;
        LinearLayout buttonLayout;
        RelativeLayout containerLayout;
        RatingBar ratingBar;
        ViewGroup exclusiveBadge;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        PromoViewHolder holder;
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.promo_row, null);
            holder = new PromoViewHolder();
            holder.titleView = (TextView) convertView.findViewById(R.id.text_promo);
            holder.imageView = (ImageView) convertView.findViewById(R.id.img_promo_row);
            holder.buttonLayout = (LinearLayout) convertView
                    .findViewById(R.id.layout_button_promo);
            holder.containerLayout = (RelativeLayout) convertView
                    .findViewById(R.id.layout_promo_row);
            holder.ratingBar = (RatingBar) convertView.findViewById(R.id.restaurant_rating);
            holder.exclusiveBadge = (ViewGroup) convertView.findViewById(R.id.exclusive_promo_rl);
            convertView.setTag(holder);
        } else {
            holder = (PromoViewHolder) convertView.getTag();
        }

        try {
            // A missing nombre throws JSONException here, which skips the image, background, badge
            // and rating for this bind.
            JSONObject item = this.promos.getJSONObject(position);
            holder.titleView.setText(item.getString("nombre"));
            // The inner catch keeps a missing imagen_path from stopping the rest of the binding,
            // and it logs the whole promo to Crashlytics.
            try {
                // The placeholder shows while the image loads and again if the load fails.
                Picasso.with(activity).load(item.getString("imagen_path")).placeholder(R.drawable.promo_placeholder).error(R.drawable.promo_placeholder)
                        .into(holder.imageView);
            } catch (Exception e) {
                e.printStackTrace();
                Crashlytics.log("Empty image promo ID: " + item);
            }


            // destacado picks the outstanding background; when it is false or absent, the premium
            // patch is used.
            if (item.optBoolean("destacado", false)) {
                holder.containerLayout.setBackgroundDrawable(parent.getResources().getDrawable(
                        R.drawable.promo_outstanding_patch));
            } else {
                holder.containerLayout.setBackgroundDrawable(parent.getResources().getDrawable(
                        R.drawable.menu_premium_patch));
            }
            // Set on every bind so a recycled row does not keep the badge from an earlier promo.
            holder.exclusiveBadge.setVisibility(
                    item.optBoolean("exclusiva", false) ? View.VISIBLE : View.GONE);
            holder.ratingBar.setRating((float) item.optDouble("rating", 0d));
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            holder.imageView.setImageResource((R.drawable.promo_placeholder));
            e.printStackTrace();
        }
        return convertView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // When offline, a tap only shows a toast and starts nothing.
        if (NetworkUtils.isOnline(activity)) {
            try {
                // Uses getPromo, so the header shift applies to the tapped position.
                JSONObject promo = getPromo(position);
                activity.sendPromoClickedEvent(promo);
                Intent intent = new Intent(activity, MenuRestaurantActivity.class);
                // A missing establecimiento_id throws here, before the activity starts, and the
                // exception is sent to Crashlytics.
                intent.putExtra("restaurant_id", promo.getString("establecimiento_id"));
                intent.putExtra("FROM_PROMO", true);
                intent.putExtra("promo_id", promo.optString("id", ""));
                // The flag travels as the string "1" or "0", not as a boolean extra.
                intent.putExtra("destacado", promo.optBoolean("destacado", false) ? "1" : "0");
                // Copies gps from the extras of the intent that started the current activity.
                intent.putExtra("gps", activity.getIntent().getExtras().getString("gps"));
                // The result returns to the activity's onActivityResult with request code 13.
                activity.startActivityForResult(intent, 13);
            } catch (Exception e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }
        } else {
            Toast.makeText(activity, R.string.msg_network_need, Toast.LENGTH_SHORT).show();
        }
    }

}
