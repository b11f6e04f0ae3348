/*
 * Lists business offers held as JSON objects. Each card shows the business name, logo, rating and
 * review count, a price formatted with the city's currency config, a nested list of typed product
 * options and a line of untyped side dishes. allItems keeps every offer, while visibleItems and
 * the ids set hold the rows currently shown. filterByCategory rebuilds visibleItems from allItems
 * for a chosen category, reports row changes to the RecyclerView, and stores the category so later
 * binds also filter each card's options by it. Order taps go to the registered OrderClickListener
 * with the row's current position.
 */
package com.mivirel.android.domiciliosbogota.adapters.express;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.mivirel.android.domiciliosbogota.adapter.decoration.DividerItemDecoration;
import com.mivirel.android.domiciliosbogota.model.entity.AddressItem;
import com.mivirel.android.domiciliosbogota.util.DeliveryUtils;
import com.mivirel.android.domiciliosbogota.util.ImageResizeTransform;
import com.mivirel.android.peru.R;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExpressAdapter extends RecyclerView.Adapter {

    private final Context context;
    private final LayoutInflater inflater;
    /**
     * Ids of the rows in visibleItems as of the last collectIds call; filterByCategory checks it
     * to tell rows that were already shown from new ones.
     */
    private Set<Integer> ids = new HashSet<Integer>();
    /**
     * Null means no category filter, so every typed option is shown.
     */
    private AddressItem selectedCategory = null;
    private List<JSONObject> allItems, visibleItems;
    private JSONObject currencyConfig;
    private OrderClickListener orderListener;

    public ExpressAdapter(Context context, JSONArray items, SharedPreferences preferences) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;

        allItems = new ArrayList<JSONObject>(items.length());
        for (int i = 0; i < items.length(); i++) {
            // optJSONObject gives null for any entry that is not a JSON object.
            allItems.add(items.optJSONObject(i));
        }

        try {
            visibleItems = new ArrayList<JSONObject>(allItems);
            collectIds();

            // Currency settings come from the city config JSON in preferences; if parsing fails,
            // an empty object is used for formatting.
            JSONObject initCityJObj = JSONObjectInstrumentation.init(
                    preferences.getString("JSON_INIT_CONFIG_CITY", ""));
            currencyConfig = initCityJObj.optJSONObject("Currency");
        } catch (JSONException e) {
            e.printStackTrace();
            currencyConfig = new JSONObject();
        }
    }

    /**
     * A missing "id" counts as 0 through optInt.
     */
    private void collectIds() {
        ids.clear();
        for (int i = 0; i < visibleItems.size(); i++) {
            int id = visibleItems.get(i).optInt("id");
            ids.add(id);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View itemView = inflater.inflate(R.layout.menu_express_item_layout, viewGroup, false);
        return new ExpressViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        final ExpressViewHolder expressViewHolder = (ExpressViewHolder) viewHolder;
        JSONObject businessItem = visibleItems.get(i);
        expressViewHolder.name.setText(businessItem.optString("establecimiento_nombre"));
        // A missing, empty or non-numeric "precio" shows as 0.
        final double price = businessItem.optDouble("precio", 0);
        expressViewHolder.price.setText(DeliveryUtils.formatMoney(price, currencyConfig));
        // optInt drops any fraction of the rating, so 4.7 shows as 4 stars.
        expressViewHolder.rating.setRating(businessItem.optInt("establecimiento_rating"));
        expressViewHolder.reviewsCount.setText(context.getString(R.string.value_between_parenthesis,
                businessItem.optString("comentarios", "0")));
        final String logoUrl = businessItem.optString("establecimiento_logo");
        // Picasso rejects an empty path with IllegalArgumentException, and optString yields an
        // empty path when "establecimiento_logo" is missing. The exception is caught and printed
        // so binding continues.
        try {
            Picasso.with(context).
                    load(logoUrl).
                    transform(new ImageResizeTransform(120, 0)).
                    fit().placeholder(R.drawable.placeholder2).error(R.drawable.placeholder2).
                    into(expressViewHolder.logo);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        JSONArray gruposExtra = businessItem.optJSONArray("GruposExtras");
        setupOptions(gruposExtra, expressViewHolder);
        // Options and sides come from the same groups: extras with a product type go to the
        // options list, and the rest go to the sides text.
        bindProductSides(gruposExtra, expressViewHolder);

        expressViewHolder.orderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time, so it stays correct after filtering inserts
                // or removes rows.
                orderListener.onOrderClick(ExpressAdapter.this, v, expressViewHolder.getAdapterPosition());
            }
        });
    }

    /**
     * Joins each group's untyped extra names, with ", " between groups. A group with Arroz and
     * Papa followed by one with Ensalada gives "Arroz o Papa, Ensalada". When the joined text is
     * empty, both the sides title and the text are hidden.
     */
    private void bindProductSides(JSONArray gruposExtra, ExpressViewHolder expressViewHolder) {
        StringBuilder buffer = new StringBuilder();

        for (int i = 0; i < gruposExtra.length(); i++) {
            JSONObject grupoExtra = gruposExtra.optJSONObject(i);
            JSONArray extras = grupoExtra.optJSONArray("Extras");
            String extraText = joinExtraNames(extras);

            if (buffer.length() != 0) {
                buffer.append(", ");
            }

            buffer.append(extraText);
        }

        boolean hasSides = buffer.length() != 0;
        expressViewHolder.sidesTitle.setVisibility(hasSides ? View.VISIBLE : View.GONE);
        expressViewHolder.sides.setVisibility(!hasSides ? View.GONE : View.VISIBLE);
        expressViewHolder.sides.setText(buffer.toString());
    }

    /**
     * Names inside one group are joined with " o ", skipping typed extras; a null array gives an
     * empty string.
     */
    private String joinExtraNames(JSONArray extras) {
        String extraText = "";
        if (extras != null) {
            StringBuilder extrasBuffer = new StringBuilder();
            boolean first = true;

            for (int j = 0; j < extras.length(); j++) {
                JSONObject extra = extras.optJSONObject(j);
                if (!isTypedProduct(extra)) {
                    if (!first) {
                        extrasBuffer.append(" o ");
                    } else {
                        first = false;
                    }

                    String extraName = extra.optString("nombre");
                    extrasBuffer.append(extraName);
                }
            }

            extraText = extrasBuffer.toString();
        }

        return extraText;
    }

    /**
     * A "TipoProducto" object makes the extra typed. Otherwise it is typed only when
     * "TipoProducto" is a non-empty array, so a missing key or an empty array means untyped.
     */
    private boolean isTypedProduct(JSONObject extra) {
        JSONObject option = extra.optJSONObject("TipoProducto");
        boolean isTypedProduct = true;

        if (option == null) {
            JSONArray options = extra.optJSONArray("TipoProducto");
            isTypedProduct = options != null && options.length() != 0;
        }

        return isTypedProduct;
    }

    private void setupOptions(JSONArray gruposExtra, ExpressViewHolder expressViewHolder) {
        JSONArray options = new JSONArray();
        for (int i = 0; i < gruposExtra.length(); i++) {
            JSONObject grupoExtra = gruposExtra.optJSONObject(i);
            JSONArray extras = grupoExtra.optJSONArray("Extras");

            if (extras == null) {
                extras = new JSONArray();
            }

            for (int j = 0; j < extras.length(); j++) {
                JSONObject extra = extras.optJSONObject(j);
                // An extra must be typed and also match the selected category; the category test
                // needs the object form of "TipoProducto".
                if (isTypedProduct(extra) && matchesCategory(extra, selectedCategory)) {
                    options.put(extra);
                }
            }
        }

        // The nested adapter lives on the view holder, so the layout manager and divider are set
        // up once per holder. A recycled card only swaps in its new options.
        if (expressViewHolder.optionsAdapter == null) {
            expressViewHolder.optionsAdapter = new OptionsAdapter(context, options);
            expressViewHolder.optionsList.setLayoutManager(new LinearLayoutManager(context));

            // Context.getDrawable exists from Lollipop on; older versions use the Resources
            // method.
            Drawable divider = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                    context.getDrawable(R.drawable.divider) :
                    context.getResources().getDrawable(R.drawable.divider);
            expressViewHolder.optionsList.addItemDecoration(new DividerItemDecoration(divider));
            expressViewHolder.optionsList.setAdapter(expressViewHolder.optionsAdapter);
        } else {
            expressViewHolder.optionsAdapter.setOptions(options);
        }
    }

    /**
     * With a category, only an extra whose "TipoProducto" object has a matching "tipo_producto_id"
     * passes, so array-form types never match.
     */
    private boolean matchesCategory(JSONObject extra, AddressItem categoryItem) {
        if (categoryItem != null) {
            JSONObject option = extra.optJSONObject("TipoProducto");
            return option != null && option.optInt("tipo_producto_id") == categoryItem.getId();
        }

        return true;
    }

    @Override
    public int getItemCount() {
        return visibleItems.size();
    }

    /**
     * Positions refer to the filtered visible list, matching what the order listener receives.
     */
    public JSONObject getItem(int position) {
        return visibleItems.get(position);
    }

    public void setOnOrderClickListener(OrderClickListener orderListener) {
        this.orderListener = orderListener;
    }

    /**
     * Rebuilds the visible rows for a category, or for all items when categoryItem is null. Each
     * kept item is copied by serializing and reparsing it, which can throw JSONException.
     */
    public void filterByCategory(AddressItem categoryItem) throws JSONException {
        List<JSONObject> filteredItems = new ArrayList<JSONObject>();
        for (int i = 0; i < allItems.size(); i++) {
            JSONObject item = allItems.get(i);
            if (containsCategory(item, categoryItem)) {
                filteredItems.add(JSONObjectInstrumentation.init(!(item instanceof JSONObject) ? item.toString() : JSONObjectInstrumentation.toString(item)));
            }
        }

        // Walks the old and new lists side by side. A known id out of place removes the old row
        // and retries the same index; a known id in place is marked changed; an unknown id is
        // inserted. For old ids [1, 2, 3] and new [1, 3], index 0 changes, index 1 removes 2 and
        // then matches 3, and the tail check finds equal sizes.
        for (int j = 0; j < filteredItems.size() && j < visibleItems.size(); j++) {
            JSONObject filteredItem = filteredItems.get(j);
            int id = filteredItem.optInt("id");
            int visibleId = visibleItems.get(j).optInt("id");
            boolean contains = ids.contains(id);

            if (contains && id != visibleId) {
                visibleItems.remove(j);
                notifyItemRemoved(j);
                j--;
            } else if (contains) {
                notifyItemChanged(j);
            } else {
                visibleItems.add(j, filteredItem);
                notifyItemInserted(j);
            }
        }

        // Any surplus rows past the filtered count are reported as removed from the end, and any
        // filtered rows past the visible count as inserted at the end.
        if (visibleItems.size() > filteredItems.size()) {
            int offset = filteredItems.size();
            int itemCount = visibleItems.size() - filteredItems.size();
            notifyItemRangeRemoved(offset, itemCount);
        } else if (filteredItems.size() > visibleItems.size()) {
            notifyItemRangeInserted(visibleItems.size(), filteredItems.size() - visibleItems.size());
        }

        // The filtered list replaces the mutated one, and ids is rebuilt from it for the next
        // filter call.
        selectedCategory = categoryItem;
        visibleItems = filteredItems;

        collectIds();
    }

    /**
     * Like setupOptions, a group without an "Extras" array adds nothing; unlike matchesCategory,
     * this assumes every extra is an object.
     */
    private boolean containsCategory(JSONObject businessItem, AddressItem categoryItem) {
        // A null category keeps every item. Otherwise the item is kept as soon as one extra's
        // "TipoProducto" object matches the category id.
        if (categoryItem != null) {
            JSONArray gruposExtra = businessItem.optJSONArray("GruposExtras");

            for (int i = 0; i < gruposExtra.length(); i++) {
                JSONObject grupoExtra = gruposExtra.optJSONObject(i);
                JSONArray extras = grupoExtra.optJSONArray("Extras");

                for (int j = 0; extras != null && j < extras.length(); j++) {
                    JSONObject extra = extras.optJSONObject(j);
                    JSONObject option = extra.optJSONObject("TipoProducto");
                    if (option != null && option.optInt("tipo_producto_id") == categoryItem.getId()) {
                        return true;
                    }
                }
            }

            return false;
        }

        return true;
    }

    public interface OrderClickListener {

        void onOrderClick(RecyclerView.Adapter<?> adapter, View v, int position);
    }

    private class ExpressViewHolder extends RecyclerView.ViewHolder {

        ImageView logo;
        TextView name;
        RecyclerView optionsList;
        RatingBar rating;
        TextView reviewsCount;
        TextView price;
        TextView sidesTitle;
        TextView sides;
        TextView orderButton;

        /**
         * Kept per holder so setupOptions can reuse the nested adapter across binds.
         */
        OptionsAdapter optionsAdapter;

        public ExpressViewHolder(View itemView) {
            super(itemView);
            logo = (ImageView) itemView.findViewById(R.id.logo_iv);
            name = (TextView) itemView.findViewById(R.id.restaurant_name_tv);
            rating = (RatingBar) itemView.findViewById(R.id.restaurant_rating);
            reviewsCount = (TextView) itemView.findViewById(R.id.reviews_count_tv);
            price = (TextView) itemView.findViewById(R.id.price_tv);
            optionsList = (RecyclerView) itemView.findViewById(R.id.options_rv);
            sidesTitle = (TextView) itemView.findViewById(R.id.product_sides_title_tv);
            sides = (TextView) itemView.findViewById(R.id.product_sides_tv);
            orderButton = (TextView) itemView.findViewById(R.id.order_now_btn);
        }
    }
}
