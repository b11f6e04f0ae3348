/*
 * Backs a menu list of products held as JSON objects, one row per product, and lets the user
 * change how many of each product to order. The constructor stamps every product with QUANTITY 0
 * and the category and subcategory names, and reads the city currency from shared preferences to
 * format prices. getView fills a recycled row and tags it so that two click listeners, shared by
 * all rows, can tell which product a tap belongs to. Those listeners change QUANTITY inside the
 * shared JSONArray and send an update-items-count broadcast that carries the changed product as
 * JSON.
 */
package com.mivirel.android.domiciliosbogota.adapter;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivirel.android.domiciliosbogota.ui.MenuRestaurantActivity;
import com.mivirel.android.domiciliosbogota.util.DeliveryUtils;
import com.mivirel.android.domiciliosbogota.util.ImageResizeTransform;
import com.mivirel.android.peru.R;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductAdapter extends BaseAdapter {
    /**
     * Currency settings from the city config, passed to DeliveryUtils.formatMoney for every price;
     * stays an empty object when the config can't be read.
     */
    private JSONObject currency;
    /**
     * The same JSONArray the caller passed in, annotated in place; the click listeners write
     * QUANTITY and GROUP into its objects, so the caller's array sees these changes too.
     */
    private JSONArray products;
    private String category;
    private String subcategory;
    private MenuRestaurantActivity activity;
    private LayoutInflater inflater;

    public ProductAdapter(LayoutInflater inflater,JSONArray productos,JSONObject subcateg,SharedPreferences preferences,MenuRestaurantActivity activity) {
        super();
        this.activity=activity;
        this.inflater=inflater;
        try {
            // category is assigned before "nombre" is read, so a subcategory without "nombre"
            // still keeps its CATEGORY while subcategory stays null.
            this.category=subcateg.optString("CATEGORY", "");
            this.subcategory=subcateg.getString("nombre");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Must run after category and subcategory are set, because annotateProducts copies both
        // fields into every product.
        this.products=annotateProducts(productos);
        try {
            // A JSONException from parsing the stored city config, or from a missing "Currency"
            // key, falls back to an empty currency object below.
            this.currency=  JSONObjectInstrumentation.init(preferences.getString("JSON_INIT_CONFIG_CITY", "")).getJSONObject("Currency");
        } catch (JSONException e) {
            currency=new JSONObject();
            e.printStackTrace();
        }
    }

    @Override
    public int getCount() {

        return this.products.length();
    }

    @Override
    public Object getItem(int position) {
        return this.getProduct(position);
    }
    /**
     * Resets QUANTITY to 0 and writes the adapter's category and subcategory into each product.
     * response is the same array object, not a copy, so products change in place and the return
     * value is the argument itself; an element that isn't a JSONObject is logged and skipped.
     */
    public JSONArray annotateProducts(JSONArray products){
        JSONArray response = products;
        for(int i = 0; i < products.length(); i++){
            try {
                // annotate items
                response.getJSONObject(i).put("QUANTITY", 0);
                response.getJSONObject(i).put("CATEGORY", this.category);
                response.getJSONObject(i).put("SUBCATEGORY", this.subcategory);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return response;
    }

    /**
     * Falls back to an empty JSONObject for an out-of-range position or a non-object element
     * instead of throwing, so getItem never returns null.
     */
    public JSONObject getProduct(int position) {
        JSONObject product = null;
        try {
            product= this.products.getJSONObject(position);
        } catch (JSONException e) {
            e.printStackTrace();
            product= new JSONObject();
        }
        return product;
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids are unique within the current list but do not
        // follow a product if the data changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ProductViewHolder holder = null;
        // Views are inflated and looked up only for a new row; a recycled row reuses the holder in
        // its tag. Listeners are attached once here because they read the target product from
        // tags, not from this position.
        if (row == null) {
            row = this.inflater.inflate(R.layout.product_row, null);
            holder = new ProductViewHolder();
            holder.mainLayout = (RelativeLayout)row.findViewById(R.id.rl_main);
            holder.menuContentLayout =(LinearLayout)row.findViewById(R.id.img_menu_content);
            holder.menuImage = (ImageView) row.findViewById(R.id.img_menu);
            holder.nameLabel = (TextView) row.findViewById(R.id.lab_product_name);
            holder.descriptionLabel = (TextView) row.findViewById(R.id.lab_product_descripcion);
            holder.valueLabel =(TextView) row.findViewById(R.id.lab_product_value);
            holder.quantityLabel = (TextView) row.findViewById(R.id.lab_product_quantity);
            holder.minusButton = (Button) row.findViewById(R.id.but_minus);
            holder.plusButton = (Button) row.findViewById(R.id.but_plus);
            holder.quantitySection=(LinearLayout)row.findViewById(R.id.quantity_seccion);
            holder.rightArrow = (ImageView) row.findViewById(R.id.rigth_row);
            holder.bottomLine = (ImageView) row.findViewById(R.id.bottom_line);
            holder.plusButton.setOnClickListener(plusClickListener);
            holder.minusButton.setOnClickListener(minusClickListener);
            holder.discountLabel=(TextView) row.findViewById(R.id.text_discount_apply);
            holder.crossLineLayout=(LinearLayout)row.findViewById(R.id.layout_cross_line_val);
            // These defaults are set once per inflated row; getView never touches quantitySection
            // again, so it stays hidden.
            holder.descriptionLabel.setVisibility(View.VISIBLE);
            holder.valueLabel.setVisibility(View.VISIBLE);
            holder.quantityLabel.setVisibility(View.VISIBLE);

            holder.quantitySection.setVisibility(View.GONE);

            holder.nameLabel.setTextColor(row.getContext().getResources().getColor(android.R.color.black));

            row.setTag(holder);
        }

        holder = (ProductViewHolder) row.getTag();


        JSONObject product = null;
        try {
            product = this.products.getJSONObject(position);
            holder.menuContentLayout.setVisibility(View.GONE);
            // The position tag must be refreshed on every bind, or a recycled row's buttons would
            // change the product the row showed before.
            holder.quantityLabel.setTag(position);
            // Each button carries this row's quantity label and minus button under resource-id
            // keys, so the shared listeners update the views of the row that was tapped.
            holder.minusButton.setTag(R.id.lab_quantity,holder.quantityLabel);
            holder.minusButton.setTag(R.id.but_minus,holder.minusButton);
            holder.plusButton.setTag(R.id.lab_quantity, holder.quantityLabel);
            holder.plusButton.setTag(R.id.but_minus, holder.minusButton);
            holder.nameLabel.setText(product.getString("nombre"));
            holder.descriptionLabel.setText(product.getString("descripcion"));
            // A positive quantity shows the number and the minus button, e.g. QUANTITY 3 shows
            // "3"; 0 shows "-" and hides minus.
            if(product.getInt("QUANTITY")>0){

                holder.quantityLabel.setText(""+product.getInt("QUANTITY"));
                holder.minusButton.setVisibility(View.VISIBLE);

            }else{

                holder.quantityLabel.setText("-");
                holder.minusButton.setVisibility(View.INVISIBLE);
            }

            holder.valueLabel.setText(DeliveryUtils.formatMoney(product.optDouble("precio", 0),this.currency));

            // opciones 1 swaps the plus and minus buttons for a right arrow; 0 restores plus and
            // repeats the quantity display; any other value keeps the visibility set by the
            // earlier steps and by the row's previous use.
            if (product.getInt("opciones") == 1) {
                holder.minusButton.setVisibility(View.INVISIBLE);
                holder.plusButton.setVisibility(View.INVISIBLE);

                holder.rightArrow.setVisibility(View.VISIBLE);
                holder.rightArrow.setImageResource(R.drawable.arrow_right);
            }
            if (product.getInt("opciones") == 0) {
                holder.rightArrow.setVisibility(View.INVISIBLE);
                holder.plusButton.setVisibility(View.VISIBLE);
                if(product.getInt("QUANTITY")>0){
                    holder.quantityLabel.setText(""+product.getInt("QUANTITY"));
                    holder.minusButton.setVisibility(View.VISIBLE);
                }else{
                    holder.quantityLabel.setText("-");
                    holder.minusButton.setVisibility(View.INVISIBLE);
                }
            }
            // getString throws if img_url is missing, which ends binding here; an img_url of the
            // literal text "null" or an empty string loads the placeholder instead of a URL.
            String img_url=product.getString("img_url");
            holder.menuContentLayout.setVisibility(View.VISIBLE);
            if(!img_url.matches("null")&&!img_url.isEmpty()){

                    Picasso.with(activity)

                            .load(img_url)
                            .transform(new ImageResizeTransform(5, 0))
                            .fit()
                            .placeholder(R.drawable.placeholder2)
                            .error(R.drawable.placeholder2).into(holder.menuImage);
            }else{
                Picasso.with(activity).load(R.drawable.placeholder2)
                        .transform(new ImageResizeTransform(5, 0))
                        .fit()
                        .placeholder(R.drawable.placeholder2)
                        .error(R.drawable.placeholder2).into(holder.menuImage);
            }

        } catch (JSONException e) {
            // A missing key stops binding at that point, so later fields keep what the recycled
            // row showed before; the two discount lines below still run.
            e.printStackTrace();
        }
        holder.discountLabel.setVisibility(View.GONE);
        holder.crossLineLayout.setVisibility(View.GONE);
        return row;
    }

    /**
     * Caches one row's child views so getView avoids repeated findViewById calls; stored as the
     * row's tag.
     */
    class ProductViewHolder {
        LinearLayout quantitySection;
        LinearLayout menuContentLayout;
        RelativeLayout mainLayout;
        ImageView rightArrow;
        ImageView bottomLine;
        ImageView menuImage;
        TextView nameLabel;
        TextView descriptionLabel;
        TextView valueLabel;
        TextView quantityLabel;
        TextView discountLabel;
        LinearLayout crossLineLayout;
        Button plusButton;
        Button minusButton;

    }
    /**
     * Adds one unit: QUANTITY 2 becomes 3, the label shows "3", and minus becomes visible because
     * the quantity is now at least 1.
     */
    View.OnClickListener plusClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            try {

                TextView quantityLabel=(TextView)view.getTag(R.id.lab_quantity);
                Button minusButton=(Button)view.getTag(R.id.but_minus);
                int position = Integer.parseInt(quantityLabel.getTag().toString());
                int quantity = ProductAdapter.this.products.getJSONObject(position).getInt("QUANTITY");

                ProductAdapter.this.products.getJSONObject(position).put("QUANTITY", quantity + 1);
                // Both listeners set GROUP to Integer.MAX_VALUE on every change.
                ProductAdapter.this.products.getJSONObject(position).put("GROUP", Integer.MAX_VALUE);
                quantityLabel.setText(""+ProductAdapter.this.products.getJSONObject(position).getInt("QUANTITY"));
                minusButton.setVisibility(View.VISIBLE);
                // ACTION 1 marks an increment; DATA is the whole product JSON after the change.
                Intent intent = new Intent("com.mivirel.android.domicilios.action.updateitemscount");
                intent.putExtra("ACTION",1);
                JSONObject orderItem = ProductAdapter.this.products.getJSONObject(position);
                // orderItem is the product object itself, so readable_extras is also stored in the
                // adapter's data, not only in the broadcast.
                orderItem.put("readable_extras","");
                intent.putExtra("DATA",orderItem.toString());
                quantityLabel.getContext().sendBroadcast(intent);


            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Removes one unit without going below 0: QUANTITY 3 becomes 2 and shows "2", while 1 becomes
     * 0, shows "-" and hides minus. A tap at 0 still stores 0 and sends the broadcast.
     */
    View.OnClickListener minusClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            TextView quantityLabel=(TextView)view.getTag(R.id.lab_quantity);
            Button minusButton=(Button)view.getTag(R.id.but_minus);
            // The position is read outside the try, so only JSONExceptions from the lookups below
            // are caught.
            int position = Integer.parseInt(quantityLabel.getTag().toString());
            try {
                int quantity = ProductAdapter.this.products.getJSONObject(position).getInt("QUANTITY");
                ProductAdapter.this.products.getJSONObject(position).put("GROUP", Integer.MAX_VALUE);
                if(quantity-1>0){

                    ProductAdapter.this.products.getJSONObject(position).put("QUANTITY", quantity-1);
                    quantityLabel.setText(""+ProductAdapter.this.products.getJSONObject(position).getInt("QUANTITY"));

                }else{

                    ProductAdapter.this.products.getJSONObject(position).put("QUANTITY", 0);
                    quantityLabel.setText("-");
                    minusButton.setVisibility(View.INVISIBLE);
                }
                Intent intent = new Intent("com.mivirel.android.domicilios.action.updateitemscount");
                // ACTION 2 marks a decrement; the rest of the broadcast matches the plus listener.
                intent.putExtra("ACTION",2);
                JSONObject orderItem = ProductAdapter.this.products.getJSONObject(position);
                orderItem.put("readable_extras","");
                intent.putExtra("DATA",orderItem.toString());
                quantityLabel.getContext().sendBroadcast(intent);

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    };
}
