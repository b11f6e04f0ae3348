/*
 * Backs a list of upsell products shown during ordering: each row gets the product's image, name
 * and a price formatted with the city's currency settings, plus an add button. Tapping add turns
 * the product into a cart entry, hands it to the hosting MenuRestaurantActivity and refreshes the
 * cart. A product that is not available may then slide out and be dropped from the list, and the
 * upsell section is hidden once the list is empty. The context must be an Activity that is also a
 * CheckoutBaseActivity for binding and a MenuRestaurantActivity for adding and removing.
 */
package com.mivirel.android.domiciliosbogota.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivirel.android.domiciliosbogota.models.feedback.Product;
import com.mivirel.android.domiciliosbogota.ui.CheckoutBaseActivity;
import com.mivirel.android.domiciliosbogota.ui.MenuRestaurantActivity;
import com.mivirel.android.domiciliosbogota.util.DeliveryUtils;
import com.mivirel.android.domiciliosbogota.util.ImageResizeTransform;
import com.mivirel.android.peru.R;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.squareup.picasso.Picasso;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UpsellingAdapter extends ArrayAdapter<Product> {

    private static final String TAG = UpsellingAdapter.class.getSimpleName();

    private final Context context;
    /**
     * The same list is given to the ArrayAdapter superclass, so removing from it here changes what
     * the adapter shows once notifyDataSetChanged runs.
     */
    private final List<Product> items;

    public UpsellingAdapter(Context context, int resourceId,
                            List<Product> items) {
        super(context, resourceId, items);
        this.context = context;
        this.items = items;
    }

    // Create holder
    private static class UpsellingViewHolder {
        /**
         * Filled once when a row is inflated and kept in the row's tag, so recycled rows skip
         * findViewById.
         */
        TextView name, price;
        ImageView image;
        View addButton;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final Product product = items.get(position);
        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
        // A recycled view that is a TextView is handed back as it is, with nothing bound. Any
        // other recycled row reuses its holder, and only a null view triggers inflation.
        if (!(convertView instanceof TextView)) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.upselling_list_item,
                        parent, false);
                UpsellingViewHolder viewHolder = new UpsellingViewHolder();
                viewHolder.image = (ImageView) convertView
                        .findViewById(R.id.upselling_img);
                viewHolder.name = (TextView) convertView
                        .findViewById(R.id.upselling_name);
                viewHolder.price = (TextView) convertView
                        .findViewById(R.id.upselling_price);
                viewHolder.addButton = convertView.findViewById(R.id.upselling_add);
                convertView.setTag(viewHolder);
            }

            // Final copy so the click listener below can pass this row to the removal animation.
            final View rowView = convertView;

            UpsellingViewHolder holder = (UpsellingViewHolder) convertView
                    .getTag();

            if (product != null) {
                // The product's code string serves as the image URL. When it is the literal text
                // "null" or empty, the placeholder drawable is loaded instead, through the same
                // transform so both cases look alike.
                if (!product.getCode().matches("null")
                        && !product.getCode().isEmpty()) {
                    Picasso.with(context)
                            .load(product.getCode())
                            .transform(new ImageResizeTransform(8, 0)).fit().
                            placeholder(R.drawable.placeholder2).
                            error(R.drawable.placeholder2).into(holder.image);
                } else {
                    Picasso.with(context).load(R.drawable.placeholder2)
                            .transform(new ImageResizeTransform(8, 0))
                            .fit().
                            placeholder(R.drawable.placeholder2).
                            error(R.drawable.placeholder2).into(holder.image);
                }
            }

            holder.name.setText(product.getName());
            try {
                // The price is formatted with the "Currency" object from the city config JSON kept
                // in settings. If that string is empty, unparseable or lacks "Currency", the
                // JSONException sends it to the plain String.valueOf fallback.
                JSONObject initCityJObj = JSONObjectInstrumentation.init(((CheckoutBaseActivity)context).settingsPreferences.getString("JSON_INIT_CONFIG_CITY", ""));
                JSONObject currency = initCityJObj.getJSONObject("Currency");
                holder.price.setText(DeliveryUtils.formatMoney(product.getPrice(), currency));
            } catch (JSONException e){
                holder.price.setText(String.valueOf(product.getPrice()));
            }

            // The listener is replaced on every bind so a recycled row's button acts on the
            // product and position it now shows.
            holder.addButton
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            addItemToOrder(position, product, rowView);
                        }
                    });

        }

        return convertView;
    }

    /**
     * Called when a removal animation ends; the list shrinking to zero tells the menu activity to
     * hide the upsell section.
     */
    public void removeItem(Product product) {
        items.remove(product);
        notifyDataSetChanged();
        if (items.size() == 0) {
            ((MenuRestaurantActivity) context).showUpselling(false);
        }
    }

    /**
     * Builds the cart entry by parsing the product's category string as JSON, then clears
     * "readable_extras" and sets "CATEGORY" to the product's notes. If parsing fails, the stack
     * trace is printed and an empty object goes on to the cart. The click count is raised here,
     * before animateRemoval compares it with the quantity.
     */
    public void addItemToOrder(int position, Product product, View v) {

        JSONObject productoMenu = new JSONObject();
        try {

            productoMenu = JSONObjectInstrumentation.init(product.getCategory());
            productoMenu.put("readable_extras", "");
            productoMenu.put("CATEGORY", product.getNotes());

        } catch (JSONException e) {

            e.printStackTrace();

        }

        product.incrementClicks();

        MenuRestaurantActivity menu = ((MenuRestaurantActivity) context);

        // Cart state is reset to 0 before the product is added and the cart is redrawn.
        menu.cartState = 0;

        product.setProductJson(!(productoMenu instanceof JSONObject) ? productoMenu.toString() : JSONObjectInstrumentation.toString(productoMenu));

        menu.addProductToCart(productoMenu);

        // An unavailable product refreshes the cart with the second flag true and may animate out
        // of the list. An available one stays: the upsell list is refreshed first, and the cart is
        // updated with that flag false.
        if (!product.isAvailable()) {
            JSONObject message = menu.getCartJson();
            menu.updateCart(!(message instanceof JSONObject) ? message.toString() : JSONObjectInstrumentation.toString(message), true, true);

            animateRemoval(product, v, position);
        } else {
            menu.updateUpselling();
            JSONObject message = menu.getCartJson();
            menu.updateCart(!(message instanceof JSONObject) ? message.toString() : JSONObjectInstrumentation.toString(message), false, true);
        }
    }

    /**
     * Only a locked product, or one clicked as many times as its quantity, is removed; otherwise
     * the row stays. Each row's slide-out waits 500 ms per position, so position 2 starts after
     * 1000 ms and then runs 300 ms before removeItem is called.
     */
    private void animateRemoval(final Product product, final View rowView, int position) {
        if (product.isLocked()
                || product.getQuantity() == product.getClicks()) {
            Animation anim = AnimationUtils.loadAnimation(
                    context, R.anim.slide_out_right);
            anim.setDuration(300);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    removeItem(product);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            anim.setStartOffset(position * 500);
            rowView.startAnimation(anim);
        }
    }
}
