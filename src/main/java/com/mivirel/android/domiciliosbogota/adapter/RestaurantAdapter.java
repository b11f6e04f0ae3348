/*
 * Fills restaurant list rows from a JSONArray using one row layout with three alternative
 * sections: a regular restaurant entry, an express product card and a premium card. getView picks
 * the premium card when layoutKey holds the premium key; otherwise it picks the express card when
 * product_express is true, and the regular entry in all other cases. Each bind method shows its
 * own section and hides the others, since rows are recycled across modes. Premium and express taps
 * call the hosting activity with position + 1, so that activity must be a PremiumActivity or a
 * RestaurantsListActivity respectively.
 */
package com.mivirel.android.domiciliosbogota.adapter;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivirel.android.domiciliosbogota.ui.CheckoutBaseActivity;
import com.mivirel.android.domiciliosbogota.ui.PremiumActivity;
import com.mivirel.android.domiciliosbogota.ui.RestaurantsListActivity;
import com.mivirel.android.domiciliosbogota.util.DeliveryUtils;
import com.mivirel.android.domiciliosbogota.util.ImageResizeTransform;
import com.mivirel.android.domiciliosbogota.util.Logger;
import com.mivirel.android.peru.R;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RestaurantAdapter extends BaseAdapter {
    /**
     * Typed as CheckoutBaseActivity but cast to PremiumActivity or RestaurantsListActivity inside
     * the tap handlers.
     */
    private CheckoutBaseActivity activity;
    private JSONArray restaurants;
    private LayoutInflater inflater;
    /**
     * Transforms are built once in the constructor and reused for every load: banner for premium
     * banners and express images, logo for premium logos, thumb for regular logos.
     */
    private ImageResizeTransform bannerTransform;
    private ImageResizeTransform logoTransform;
    private ImageResizeTransform thumbTransform;
    private JSONObject currency;
    /**
     * Empty by default, which selects the express or regular rows; getView compares it
     * case-insensitively with the premium key.
     */
    private String layoutKey="";


    public RestaurantAdapter(CheckoutBaseActivity activity, JSONArray restaurantes, LayoutInflater inflater, SharedPreferences defaultSharedPreferences) {
        this.activity=activity;
        this.restaurants=restaurantes;
        this.inflater=inflater;
        this.bannerTransform = new ImageResizeTransform(12, 0,true,true,false,false);
        this.logoTransform = new ImageResizeTransform(16, 0);
        this.thumbTransform = new ImageResizeTransform(5, 0);
        try {
            // A JSONException from parsing the city config, or from a missing "Currency" key,
            // falls back to an empty currency object.
            this.currency = JSONObjectInstrumentation.init(defaultSharedPreferences.getString("JSON_INIT_CONFIG_CITY", "")).getJSONObject("Currency");
        } catch (JSONException e) {
            currency=new JSONObject();
            e.printStackTrace();
        }
    }
    /**
     * Replaces the backing array by reference and asks the list to redraw.
     */
    public void setRestaurants(JSONArray restaurantes){
        this.restaurants=restaurantes;
        this.notifyDataSetChanged();
    }
    @Override
    public int getCount() {
        return this.restaurants.length();
    }

    @Override
    public Object getItem(int position) {
        return getRestaurant(position);
    }
    /**
     * Returns an empty JSONObject for an out-of-range or non-object entry instead of throwing.
     */
    public JSONObject getRestaurant(int position) {
        JSONObject restaurant = null;
        try {
            restaurant = this.restaurants.getJSONObject(position);
        } catch (JSONException e) {
            restaurant = new JSONObject();
            e.printStackTrace();
        }
        return restaurant;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids do not tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        RestaurantViewHolder holder = null;

        // bindViewHolder also stores the holder as the row's tag, which the next step reads for
        // both new and recycled rows.
        if (row == null) {
            holder = new RestaurantViewHolder();
            row = this.inflater.inflate(R.layout.restaurant_row, null);
            bindViewHolder(row, holder);
        }

        holder = (RestaurantViewHolder) row.getTag();

        JSONObject current_restaurant = null;
        try {
            current_restaurant = this.restaurants.getJSONObject(position);


                // A JSONException inside a bind method stops that row midway and is only logged,
                // leaving the row partly filled.
                if(this.layoutKey.equalsIgnoreCase("KEY_SUPERCATEG_PREMIUM_LAYOUT")){
                    bindPremiumRow(current_restaurant, holder,parent,position);
                }else {
                    if (current_restaurant.optBoolean("product_express")) {
                        bindExpressRow(current_restaurant, holder, parent, position);
                    } else {
                        this.bindRestaurantRow(current_restaurant, holder, parent);
                    }
                }


        } catch (JSONException e) {
            e.printStackTrace();
        }
        return row;
    }

    /**
     * target is the 1-based position that the card and its go button both pass to
     * PremiumActivity.onRestaurantSelected.
     */
    private void bindPremiumRow(JSONObject current_restaurant, RestaurantViewHolder holder, ViewGroup parent, int position) throws JSONException {

        // hide
        final int target=position+1;
        // The regular and express sections are hidden because a recycled row may have shown either
        // one.
        holder.rowContainer.setVisibility(View.GONE);
        holder.expressMenuLayout.setVisibility(View.GONE);

        //show
        holder.premiumLayout.setVisibility(View.VISIBLE);

            holder.premiumRestaurantName.setText(current_restaurant.getString("nombre"));
            holder.premiumCategoryLabel.setText(current_restaurant.getString("categorias"));
            // The rating is still read with getInt, which throws if "rating" is missing, but the
            // bar is then hidden.
            holder.premiumRatingBar.setRating(current_restaurant.getInt("rating"));
        holder.premiumRatingBar.setVisibility(View.GONE);
            //----- disclaimer
            String disclaimer = current_restaurant.optString("mensaje_usuario");

            // optString yields an empty string for a missing key, so the disclaimer shows only
            // when "mensaje_usuario" has text.
            if(disclaimer!=null && !disclaimer.isEmpty()) {
                holder.premiumDisclaimerLabel.setText(disclaimer);
                holder.premiumDisclaimerLabel.setVisibility(View.VISIBLE);
            }else{
                holder.premiumDisclaimerLabel.setVisibility(View.GONE);
            }
            // destacado 1 picks the outstanding background; a missing key or any other value gets
            // the normal one.
            if(current_restaurant.optInt("destacado",0)==1){
                holder.premiumLayout.setBackgroundDrawable(parent.getResources().getDrawable(R.drawable.menu_premium_patch_outstanding));
            }else{
                holder.premiumLayout.setBackgroundDrawable(parent.getResources().getDrawable(R.drawable.menu_premium_patch));
            }


        // The status label is hidden on every bind. The estado checks below still set its text and
        // choose the buttons: 0 shows the close button, 1 the go button, and any other value keeps
        // the buttons from the row's previous use.
        holder.premiumStatusLabel.setVisibility(View.GONE);
        if (current_restaurant.getInt("estado") == 0){
                holder.premiumStatusLabel.setText(R.string.closed_text);
                holder.premiumStatusLabel.setTextColor(holder.premiumStatusLabel.getContext().getResources().getColor(R.color.dark_gray));
                holder.premiumGoButtonLayout.setVisibility(View.INVISIBLE);
                holder.premiumCloseButtonLayout.setVisibility(View.VISIBLE);
            }

            if (current_restaurant.getInt("estado") == 1) {
                holder.premiumStatusLabel.setText(R.string.opened_text);
                holder.premiumStatusLabel.setTextColor(holder.premiumStatusLabel.getContext().getResources().getColor(R.color.green_open));
                holder.premiumGoButtonLayout.setVisibility(View.VISIBLE);
                holder.premiumCloseButtonLayout.setVisibility(View.INVISIBLE);
            }


        // Logo and banner share one try, so a missing logo_path also skips the banner load; the
        // exception is only logged.
        try {
            Picasso.with(this.activity).load(current_restaurant.getString("logo_path")).placeholder(R.drawable.placeholder2).error(R.drawable.placeholder2).transform(this.logoTransform).into(holder.premiumLogoImage);
            Picasso.with(this.activity).load(current_restaurant.getString("banner_path")).transform(this.bannerTransform).placeholder(R.drawable.express_placeholder).error(R.drawable.express_placeholder).into(holder.premiumBannerImage);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Listeners are set again on every bind so the captured target follows the row's current
        // position.
        holder.premiumGoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((PremiumActivity) RestaurantAdapter.this.activity).onRestaurantSelected(target);
            }
        });
        holder.premiumLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((PremiumActivity) RestaurantAdapter.this.activity).onRestaurantSelected(target);
            }
        });

    }

    /**
     * target is the 1-based position passed to RestaurantsListActivity.openRestaurant, with true,
     * when the express button is tapped.
     */
    private void bindExpressRow(JSONObject current_restaurant, RestaurantViewHolder holder, ViewGroup parent, int position) throws JSONException{

        final int target=position+1;
        //hide
        holder.rowContainer.setVisibility(View.GONE);
        holder.premiumLayout.setVisibility(View.GONE);

        //show
        holder.expressMenuLayout.setVisibility(View.VISIBLE);

        // The placeholder is set first so a recycled row does not show its previous image while
        // the new one loads.
        holder.expressMenuImage.setImageResource(R.drawable.express_placeholder);
        // "precio" is read as a number; an empty or non-numeric value shows as 0.
        holder.priceLabel.setText(DeliveryUtils.formatMoney(current_restaurant.optDouble("precio", 0),this.currency));
        // rowLayout and rowContainer are looked up by the same id, so this colours the regular
        // section hidden above.
        holder.rowLayout.setBackgroundColor(this.activity.getResources().getColor(R.color.white));
        holder.expressButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((RestaurantsListActivity)RestaurantAdapter.this.activity).openRestaurant(target,true);
            }
        });
        // bind express row

        holder.expressRating.setRating(current_restaurant.optInt("establecimiento_rating",5));
        // Both names are read with getString, so a missing key throws and stops this row before
        // the image load.
        holder.expressRestaurantName.setText(current_restaurant.getString("establecimiento_nombre"));
        holder.productDescLabel.setText(current_restaurant.getString("nombre"));

        if(holder.expressMenuImage != null) {
            try {
                Picasso.with(this.activity).load(current_restaurant.getString("img_url")).transform(this.bannerTransform).placeholder(R.drawable.express_placeholder).error(R.drawable.express_placeholder).into(holder.expressMenuImage);
            } catch (Exception e) {
                Logger.error("LOG DELIVERY","error loading image, waiting second try.");
                e.printStackTrace();
            }

        }

    }

    /**
     * Shows the regular section and fills in name, category, minimum order, rating, disclaimer,
     * highlight colour, logo, open status and discount badge.
     */
    private void bindRestaurantRow(JSONObject current_restaurant, RestaurantViewHolder holder,
                                   ViewGroup parent) throws JSONException {

        //show
        holder.rowContainer.setVisibility(View.VISIBLE);

        //hide
        holder.expressMenuLayout.setVisibility(View.GONE);
        holder.premiumLayout.setVisibility(View.GONE);

        holder.nameLabel.setText(current_restaurant.getString("nombre"));
            holder.categoryLabel.setText(current_restaurant.getString("categorias"));
            // Builds the lab_pedido_minimo text, a space, then the formatted "pedido_minimo"; that
            // amount is 0 when the key is missing or not numeric.
            String minOrderText = this.activity.getString(R.string.lab_pedido_minimo)+" "+DeliveryUtils.formatMoney(current_restaurant.optDouble("pedido_minimo", 0),this.currency);
            holder.minOrderLabel.setText(minOrderText);
            holder.ratingBar.setRating(current_restaurant.getInt("rating"));
            // getBoolean throws when "habilita_rating" is missing, which ends this row's binding;
            // otherwise the flag decides whether the rating bar is visible.
            if(current_restaurant.getBoolean("habilita_rating")){
                holder.ratingBar.setVisibility(View.VISIBLE);
            }else{
                holder.ratingBar.setVisibility(View.INVISIBLE);
            }
        //----- disclaimer
        String disclaimer = current_restaurant.optString("mensaje_usuario");
            if(disclaimer!=null && !disclaimer.isEmpty()) {
                holder.disclaimerLabel.setText(current_restaurant.optString("mensaje_usuario"));
                holder.disclaimerLabel.setVisibility(View.VISIBLE);
            }else{
                holder.disclaimerLabel.setVisibility(View.GONE);
            }
            // optString turns a numeric 1 into "1", and matches requires the whole string to equal
            // 1, so 1 or "1" highlights the row while "10" or a missing key gets the normal
            // background.
            if(current_restaurant.optString("destacado","0").matches("1"))
            holder.rowLayout.setBackgroundColor(parent.getResources().getColor(R.color.outstanding_background));
            else
            holder.rowLayout.setBackgroundColor(parent.getResources().getColor(R.color.bkg_bottom_all));


        // A missing logo_path is caught here, so binding goes on to the status and discount.
        try {
            Picasso.with(this.activity).load(current_restaurant.getString("logo_path")).transform(this.thumbTransform).fit().placeholder(R.drawable.placeholder2).error(R.drawable.placeholder2).into(holder.logoImage);
        } catch (Exception e) {
            e.printStackTrace();
        }
            //---- open hour
            if (current_restaurant.getInt("estado") == 0){
                holder.statusLabel.setText(R.string.closed_text);
                holder.statusLabel.setTextColor(holder.statusLabel.getContext().getResources().getColor(R.color.dark_gray));
            }
            // estado 0 shows closed in dark gray and 1 shows open in green; any other value keeps
            // the previous text and colour.
            if (current_restaurant.getInt("estado") == 1) {
                holder.statusLabel.setText(R.string.opened_text);
                holder.statusLabel.setTextColor(holder.statusLabel.getContext().getResources().getColor(R.color.green_open));
            }

            // The online-payment flag is hidden for every restaurant.
            holder.payOnlineFlag.setVisibility(View.GONE);

        // a boolean "descuento" hides the badge; any other value is shown as a percentage
        if (current_restaurant.has("descuento")) {
            try {
                // Example: descuento false hides the badge, while descuento 15 makes getBoolean
                // throw and the label reads "15%" with "off" on a second line.
                current_restaurant.getBoolean("descuento");
                holder.discountLayout.setVisibility(View.INVISIBLE);
            } catch (Exception e) {
                holder.discountLabel.setText(current_restaurant.getString("descuento") + "%\noff");
                holder.discountLayout.setVisibility(View.VISIBLE);
            }

        } else {
            holder.discountLayout.setVisibility(View.INVISIBLE);
        }
    }
    /**
     * Looks up the views of all three sections once per inflated row and stores the holder as the
     * row's tag, which getView relies on.
     */
    private void bindViewHolder(View row, RestaurantViewHolder holder) {
            holder.logoImage = (ImageView) row.findViewById(R.id.img_restaurant_logo);
            holder.nameLabel = (TextView) row.findViewById(R.id.lab_restaurant_name);
            holder.categoryLabel = (TextView) row.findViewById(R.id.lab_restaurant_category);
            holder.minOrderLabel = (TextView) row.findViewById(R.id.lab_restaurant_min_order);
            holder.payOnlineFlag = (TextView) row.findViewById(R.id.txt_pay_online_flag);
            holder.statusLabel = (TextView) row.findViewById(R.id.lab_restaurant_status);
            holder.ratingBar = (RatingBar) row.findViewById(R.id.restaurant_rating);
            holder.discountLabel = (TextView) row.findViewById(R.id.text_percentage_discount_row);
            holder.rowLayout = (RelativeLayout) row.findViewById(R.id.rl_restaurant_row);
            holder.discountLayout = (RelativeLayout) row.findViewById(R.id.discount_layout_row);
            holder.expressMenuLayout = (LinearLayout) row.findViewById(R.id.layout_menu_express);
            // Same id as rowLayout, so both fields hold one view.
            holder.rowContainer = (RelativeLayout) row.findViewById(R.id.rl_restaurant_row);
            holder.expressMenuImage = (ImageView) row.findViewById(R.id.img_menu_express);
            holder.expressButtonLayout = (LinearLayout) row.findViewById(R.id.layout_button_express);
            holder.expressRating = (RatingBar) row.findViewById(R.id.rating_express);
            holder.expressRestaurantName = (TextView) row.findViewById(R.id.text_restaurant_name);
            holder.productDescLabel = (TextView) row.findViewById(R.id.text_product_desc);
            holder.priceLabel = (TextView) row.findViewById(R.id.text_price);
            // The name shadow is set once per inflated row, not on each bind.
            holder.nameLabel.setShadowLayer(1f, 0.0f, 1.0f, Color.WHITE);

            holder.premiumLayout = (RelativeLayout) row.findViewById(R.id.layout_premium);
            holder.disclaimerLabel = (TextView) row.findViewById(R.id.lab_disclaimer);
            holder.premiumDisclaimerLabel = (TextView) row.findViewById(R.id.lab_disclaimer_premium);
            holder.premiumLogoImage = (ImageView)row.findViewById(R.id.img_logo_restaurant_premium);
            holder.premiumRestaurantName = (TextView)row.findViewById(R.id.text_restaurant_express);
            holder.premiumCategoryLabel = (TextView)row.findViewById(R.id.text_category_premium);
            holder.premiumRatingBar = (RatingBar)row.findViewById(R.id.restaurant_rating_premium);
            holder.premiumStatusLabel = (TextView)row.findViewById(R.id.text_open_close_premium);
            holder.premiumBannerImage = (ImageView)row.findViewById(R.id.img_premium);
            holder.premiumGoLayout = (LinearLayout)row.findViewById(R.id.layout_go_premium);
            holder.premiumGoButtonLayout=(LinearLayout)row.findViewById(R.id.layout_btn_go_premium);
        holder.premiumCloseButtonLayout=(LinearLayout)row.findViewById(R.id.layout_btn_premium_close);



        row.setTag(holder);

    }

    /**
     * Does not call notifyDataSetChanged, so the new layout appears only as rows are bound again.
     */
    public void setLayoutKey(String layoutKey) {
        this.layoutKey=layoutKey;

    }

    /**
     * Holds the child views of all three sections so a recycled row can switch to any section.
     */
    class RestaurantViewHolder {
        LinearLayout premiumCloseButtonLayout;
        TextView disclaimerLabel;
        TextView premiumDisclaimerLabel;
        RelativeLayout rowLayout;
        ImageView logoImage;
        TextView nameLabel;
        TextView categoryLabel;
        TextView minOrderLabel;
        TextView payOnlineFlag;
        TextView statusLabel;
        RatingBar ratingBar;
        RelativeLayout discountLayout;
        TextView discountLabel;
        RelativeLayout rowContainer;
        LinearLayout expressMenuLayout;
        RelativeLayout premiumLayout;
        ImageView expressMenuImage;
        RatingBar expressRating;
        TextView expressRestaurantName;
        TextView productDescLabel;
        LinearLayout expressButtonLayout;
        TextView priceLabel;
        ImageView premiumLogoImage;
        TextView premiumRestaurantName;
        TextView premiumCategoryLabel;
        RatingBar premiumRatingBar;
        TextView premiumStatusLabel;
        ImageView premiumBannerImage;
        LinearLayout premiumGoLayout;
        LinearLayout premiumGoButtonLayout;
    }
}
