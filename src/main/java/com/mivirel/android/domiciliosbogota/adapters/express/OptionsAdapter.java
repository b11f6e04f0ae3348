/*
 * Binds the typed product options of one express card as numbered rows, each with the option's
 * name and an icon from its product type. The owning card passes the filtered options in at
 * creation and swaps them through setOptions, which redraws the whole list.
 */
package com.mivirel.android.domiciliosbogota.adapters.express;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivirel.android.domiciliosbogota.util.ImageResizeTransform;
import com.mivirel.android.peru.R;
import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONObject;

public class OptionsAdapter extends RecyclerView.Adapter {

    private final Context context;
    private final LayoutInflater inflater;
    /**
     * Rows map one-to-one to this array's entries, so getItemCount is its length.
     */
    private JSONArray options;

    public OptionsAdapter(Context context, JSONArray options) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.options = options;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View itemView = inflater.inflate(R.layout.menu_express_option_layout, viewGroup, false);
        return new OptionViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        OptionViewHolder optionViewHolder = (OptionViewHolder) viewHolder;
        JSONObject option = options.optJSONObject(i);
        // Numbering is 1-based: the row at position 0 shows option number 1.
        optionViewHolder.number.setText(context.getString(R.string.option_number, Integer.toString(i + 1)));
        optionViewHolder.optionName.setText(option.optString("nombre"));

        JSONObject tipoProducto = option.optJSONObject("TipoProducto");
        // The filter that feeds this adapter also passes a "TipoProducto" given as a non-empty
        // array; with no object there is no icon URL, and the placeholder shows.
        String imageUrl = tipoProducto != null ? tipoProducto.optString("image_url") : null;
        // The same placeholder drawable shows while loading and on a load error, so a bad URL
        // looks the same as a missing one.
        Picasso.with(context).
                load(imageUrl).
                transform(new ImageResizeTransform(120, 0)).
                fit().placeholder(R.drawable.placeholder_express).error(R.drawable.placeholder_express).
                into(optionViewHolder.icon);
    }

    /**
     * The whole list is redrawn because the new array may differ in length and order from the old
     * one.
     */
    public void setOptions(JSONArray options) {
        this.options = options;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return options.length();
    }

    private class OptionViewHolder extends RecyclerView.ViewHolder {

        ImageView icon;
        TextView number;
        TextView optionName;

        public OptionViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.option_icon_iv);
            number = (TextView) itemView.findViewById(R.id.option_number_tv);
            optionName = (TextView) itemView.findViewById(R.id.option_name_tv);
        }
    }
}
