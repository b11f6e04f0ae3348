/*
 * Binds a JSON array of orders to list rows, one orders_row view per entry, showing the date, card
 * brand, formatted total and a colored state. The constructor reads a Currency object from the
 * stored city config once, and getView passes it to the money formatter for every row. Rows are
 * recycled through an OrderViewHolder kept in each view's tag, so every bind resets visibility,
 * text and background for the new entry.
 */
package com.mivirel.android.domiciliosbogota.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivirel.android.domiciliosbogota.ui.CheckoutBaseActivity;
import com.mivirel.android.domiciliosbogota.util.DeliveryUtils;
import com.mivirel.android.peru.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrdersAdapter extends BaseAdapter {
    /**
     * The order entries as given; the adapter reads them in place, and getOrders hands back this
     * same array.
     */
    private JSONArray orders;
    /**
     * Currency settings from the stored city config, handed to the money formatter for each row's
     * total; an empty object when the config can't be read.
     */
    private JSONObject currency;
    private LayoutInflater inflater;
    private boolean hasHeaderRow;
    private CheckoutBaseActivity activity;
    private SharedPreferences preferences;

    public OrdersAdapter(JSONArray orders, LayoutInflater inflater, boolean hasHeaderRow, CheckoutBaseActivity activity) {
        this.orders = orders;
        this.inflater = inflater;
        this.hasHeaderRow = hasHeaderRow;
        this.activity = activity;
        // Reads the private "settings" preferences once so the currency lookup below can run.
        preferences = activity.getSharedPreferences("settings", Context.MODE_PRIVATE);

        // If the stored config is missing, is not valid JSON or has no Currency object, the
        // JSONException path leaves currency as an empty object and the adapter is still built.
        try {
            String jsonInitConfig = preferences.getString("JSON_INIT_CONFIG_CITY", "");
            currency = new JSONObject(jsonInitConfig).getJSONObject("Currency");
        } catch (JSONException e) {
            currency = new JSONObject();
            e.printStackTrace();
        }
    }

    public JSONArray getOrders() {
        return orders;
    }

    public int getCount() {
        return orders.length();
    }

    public Object getItem(int position) {
        return getOrder(position);
    }

    /**
     * Maps a list position to an array index: with a header row, position 3 reads index 2, and
     * position 0 (the header) asks for index -1, which throws and yields an empty JSONObject
     * instead of null.
     */
    public JSONObject getOrder(int position) {
        JSONObject order = null;
        try {
            order = hasHeaderRow ? orders.getJSONObject(position - 1)
                    : orders.getJSONObject(position);
        } catch (JSONException e) {
            e.printStackTrace();
            order = new JSONObject();
        }
        return order;
    }

    public long getItemId(int position) {
        return 0;
    }

    /**
     * Caches a row's child views after the first inflate so recycled rows skip findViewById; order
     * holds the entry last bound to the row.
     */
    class OrderViewHolder {
        LinearLayout rowLayout;
        LinearLayout listLayout;
        TextView dateView;
        ImageView cardIconView;
        TextView cardBrandView;
        TextView totalView;
        TextView stateView;
        JSONObject order;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        OrderViewHolder holder = null;
        // A new row is inflated and its holder stored in the tag; a recycled row reuses the holder
        // from its tag.
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.orders_row, null);
            holder = new OrderViewHolder();
            holder.rowLayout = (LinearLayout) convertView.findViewById(R.id.layout_order_row);
            holder.listLayout = (LinearLayout) convertView.findViewById(R.id.ln_list_orders);
            holder.dateView = (TextView) convertView.findViewById(R.id.lab_order_date);
            holder.cardIconView = (ImageView) convertView.findViewById(R.id.lab_order_card);
            holder.cardBrandView = (TextView) convertView.findViewById(R.id.lab_order_card_text);
            holder.totalView = (TextView) convertView.findViewById(R.id.lab_order_total);
            holder.stateView = (TextView) convertView.findViewById(R.id.lab_order_state);
            holder.order = new JSONObject();
            convertView.setTag(holder);

        } else {
            holder = (OrderViewHolder) convertView.getTag();
        }
        // Any exception while binding is printed, and the row is returned with whatever was set
        // before the failure.
        try {
            // Matched ignoring case: PAGADO gives green, NEGADO red, and any other state
            // light_blue_2.
            String state = this.orders.getJSONObject(position).optString("estado");

            if (state.compareToIgnoreCase("PAGADO") == 0) {
                holder.stateView.setTextColor(activity.getResources().getColor(R.color.green));
            } else if (state.compareToIgnoreCase("NEGADO") == 0) {
                holder.stateView.setTextColor(activity.getResources().getColor(R.color.red));
            } else {
                holder.stateView.setTextColor(activity.getResources().getColor(R.color.light_blue_2));
            }

            // Generic card icon as the default; it is still set on the icon view when an unknown
            // brand hides that view.
            int resImageBrand = R.drawable.tarjeta_icon;
            String brandCard = this.orders.getJSONObject(position).optString("marca");
            // Rows are recycled, so the brand text is hidden and the icon shown again on every bind
            // before this row's brand decides.
            holder.cardBrandView.setVisibility(View.GONE);
            holder.cardIconView.setVisibility(View.VISIBLE);
            // Known brands pick their drawable; any other brand hides the icon and shows the raw
            // brand text instead.
            if (brandCard.compareToIgnoreCase("VISA") == 0) {
                resImageBrand = R.drawable.visa;
            } else if (brandCard.compareToIgnoreCase("MASTERCARD") == 0) {
                resImageBrand = R.drawable.mastercard;
            } else if (brandCard.compareToIgnoreCase("DINERS") == 0) {
                resImageBrand = R.drawable.diners;
            } else if (brandCard.compareToIgnoreCase("AMEX") == 0) {
                resImageBrand = R.drawable.american;
            } else {
                holder.cardIconView.setVisibility(View.GONE);
                holder.cardBrandView.setVisibility(View.VISIBLE);
            }

            holder.dateView.setText(this.orders.getJSONObject(position).optString("creado"));
            holder.cardBrandView.setText(brandCard);
            holder.cardIconView.setImageResource(resImageBrand);
            // The raw total string and the currency settings go to the formatter, and its output
            // is shown as is.
            holder.totalView.setText(DeliveryUtils.formatMoneyFromString(
                    this.orders.getJSONObject(position).optString("total"), currency));
            holder.stateView.setText(state);
            holder.order = orders.getJSONObject(position);
            // The inner list layout is reset to transparent on every bind.
            holder.listLayout.setBackgroundColor(Color.TRANSPARENT);
            // odd rows get a gray background, even rows a white one
            if (position != (position / 2) * 2) {
                holder.rowLayout.setBackgroundColor(convertView.getContext().getResources().getColor(R.color.light_gray));
            } else {
                holder.rowLayout.setBackgroundColor(convertView.getContext().getResources().getColor(R.color.white));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return convertView;
    }


}
