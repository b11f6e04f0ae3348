/*
 * Backs an expandable restaurant menu built from a JSON array of categories, each with a child
 * list of products or subcategories. The constructor and updateData run buildChildItems, which
 * flattens every category into one child list and, through removeEmptyGroups, replaces the groups
 * field so groups and childItems stay aligned by index. getGroupView and getChildView bind headers
 * and rows. Each child row stores its group and child positions as tags on its quantity label. The
 * plus, minus and row click handlers read those tags back to find the product JSON. Quantities
 * live in each product's QUANTITY field; a change is checked with the activity's
 * updateProductQuantity and announced in a broadcast that carries the product JSON.
 */
package com.mivirel.android.domiciliosbogota.adapter;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivirel.android.domiciliosbogota.model.AppConfig;
import com.mivirel.android.domiciliosbogota.ui.MenuRestaurantActivity;
import com.mivirel.android.domiciliosbogota.ui.dialogs.MaxProductReachDialog;
import com.mivirel.android.domiciliosbogota.util.DeliveryUtils;
import com.mivirel.android.domiciliosbogota.util.ImageResizeTransform;
import com.mivirel.android.domiciliosbogota.util.Logger;
import com.mivirel.android.peru.R;
import com.squareup.picasso.Picasso;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The adapter is itself the click listener for a whole product row. The plus and minus buttons use
 * the two separate listener fields below.
 */
public class MenuExpandableListAdapter extends BaseExpandableListAdapter implements
        View.OnClickListener {
    private LayoutInflater inflater;
    /**
     * Category objects. After each build this holds only the categories whose child list is
     * non-empty, at the same index as their list in childItems.
     */
    public JSONArray groups;
    /**
     * Supplies the context for Picasso, the IS_GUEST preference, the quantity check and the
     * product detail and subcategory screens.
     */
    public MenuRestaurantActivity activity;

    /**
     * An array of arrays: childItems[g][c] is the JSON object bound at group g, child c. Quantity
     * changes and the aplica_descuento flag are written into these objects in place.
     */
    public JSONArray childItems;
    /**
     * Discount percentage for the whole restaurant. 0 turns off the discounted price display in
     * getChildView.
     */
    private double discount;
    /**
     * The city's Currency object, passed to DeliveryUtils for every price shown. It is an empty
     * object when the configuration cannot be read.
     */
    public JSONObject currency;

    /**
     * One instance is shared by every row's plus button. The row it acts on comes from the view's
     * tags, not from the listener.
     */
    View.OnClickListener plusListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            onPlusClick(view);

        }
    };

    View.OnClickListener minusListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            onMinusClick(view);

        }
    };

    /**
     * groups must be assigned before buildChildItems, because removeEmptyGroups reads the groups
     * field and then replaces it. setup is true here, so every product starts with QUANTITY 0 and
     * custom products are added.
     */
    public MenuExpandableListAdapter(LayoutInflater inflater, JSONArray data,
                                  String restaurantData, String restaurantDiscount, SharedPreferences preferences,
                                  MenuRestaurantActivity activity) {
        this.activity = activity;
        groups = data;
        childItems = buildChildItems(groups, true);
        this.inflater = inflater;

        // For example, "15" gives 15.0, read as 15% off. A null or non-numeric string throws, and
        // the catch sets 0.
        try {
            discount = Double.parseDouble(restaurantDiscount);
        } catch (Exception e) {
            discount = 0;

        }
        // When the preference is absent, the default "" fails to parse as a JSONObject. A missing
        // Currency key also throws, so both cases fall back to an empty object.
        try {
            currency = new JSONObject(preferences.getString("JSON_INIT_CONFIG_CITY", ""))
                    .getJSONObject("Currency");
        } catch (JSONException e1) {
            currency = new JSONObject();
            e1.printStackTrace();
        }
    }

    /**
     * Returns the row's JSON object, or an empty JSONObject when either index is out of range.
     */
    @Override
    public Object getChild(int i, int j) {
        return getChildData(i, j);
    }

    /**
     * Returns the group's child list from childItems, not the category object held in groups.
     */
    @Override
    public Object getGroup(int i) {
        return getGroupData(i);
    }

    /**
     * setup is false, so QUANTITY values already on the incoming objects are kept and no custom
     * products are appended. getChildView reads QUANTITY with getInt, so the objects are expected
     * to carry it already.
     */
    public void updateData(JSONArray jsonArray) {
        groups = jsonArray;
        childItems = buildChildItems(groups, false);
        notifyDataSetChanged();
    }

    /**
     * Shared by getChild and the row click handler. An empty object on a bad index makes later
     * getBoolean or getInt calls throw JSONException.
     */
    public JSONObject getChildData(int i, int j) {
        try {
            return childItems.getJSONArray(i).getJSONObject(j);
        } catch (JSONException e) {
            e.printStackTrace();
            return new JSONObject();
        }

    }


    /**
     * Packs the group and child positions into one long. Because hasStableIds is false, these ids
     * only have to be unique for the current layout.
     */
    public long getChildId(int i, int j) {
        return getCombinedChildId(i, j);

    }

    /**
     * Caches a row's subviews in the view's tag, so a recycled row skips the findViewById lookups.
     */
    class ChildViewHolder {
        TextView name;
        TextView quantityLabel;
        Button minusButton;
        TextView description;
        TextView price;
        ViewGroup exclusiveContainer;
        ImageView productImage;
        Button plusButton;
        LinearLayout quantitySection;
        LinearLayout imageContent;
        ImageView arrowRight;
        ImageView favStar;
        ImageView bottomLine;
        TextView discountPrice;
        LinearLayout crossedPrice;
        RelativeLayout mainLayout;
    }

    /**
     * Binds one child row: a subcategory row returns early with only its name and an arrow. A
     * product row shows the description, the price, an optional discounted price, an image and
     * either quantity buttons or a detail arrow, depending on opciones.
     */
    public View getChildView(final int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        ChildViewHolder holder;
        if (convertView == null) {
            holder = new ChildViewHolder();
            // The row is inflated without a parent, so it is never attached here; the list
            // attaches the returned view.
            convertView = inflater.inflate(R.layout.product_row, null);

            holder.exclusiveContainer = (ViewGroup) convertView
                    .findViewById(R.id.exclusive_promo_container);
            holder.mainLayout = (RelativeLayout) convertView
                    .findViewById(R.id.rl_main);
            holder.imageContent = (LinearLayout) convertView
                    .findViewById(R.id.img_menu_content);
            holder.productImage = (ImageView) convertView
                    .findViewById(R.id.img_menu);
            holder.name = (TextView) convertView
                    .findViewById(R.id.lab_product_name);

            holder.description = (TextView) convertView
                    .findViewById(R.id.lab_product_descripcion);
            holder.price = (TextView) convertView
                    .findViewById(R.id.lab_product_value);
            holder.discountPrice = (TextView) convertView
                    .findViewById(R.id.text_discount_apply);
            holder.crossedPrice = (LinearLayout) convertView
                    .findViewById(R.id.layout_cross_line_val);
            holder.quantityLabel = (TextView) convertView
                    .findViewById(R.id.lab_product_quantity);
            holder.minusButton = (Button) convertView
                    .findViewById(R.id.but_minus);
            holder.plusButton = (Button) convertView.findViewById(R.id.but_plus);
            holder.quantitySection = (LinearLayout) convertView
                    .findViewById(R.id.quantity_seccion);

            holder.arrowRight = (ImageView) convertView
                    .findViewById(R.id.rigth_row);
            holder.bottomLine = (ImageView) convertView
                    .findViewById(R.id.bottom_line);

            holder.favStar = (ImageView) convertView
                    .findViewById(R.id.img_star_product);
            convertView.setTag(holder);
            // Registered only once per inflated row. The row being clicked is worked out later
            // from the tags refreshed on every bind.
            holder.mainLayout.setOnClickListener(this);
        } else {
            holder = (ChildViewHolder) convertView.getTag();
        }

        try {
            Logger.debug("iarl",
                    "iarl product grid "
                            + childItems.getJSONArray(groupPosition).getJSONObject(
                            childPosition));
            JSONObject object = childItems.getJSONArray(groupPosition)
                    .getJSONObject(childPosition);
            holder.name.setText(object.getString("nombre"));
            // Hidden by default. Only the product branch makes the image area visible again, so
            // subcategory rows never show a stale image.
            holder.imageContent.setVisibility(View.GONE);

            // These tags are rewritten on every bind because a recycled row may now show another
            // position. The buttons and the row reach the quantity label through the lab_quantity
            // key. The label holds the group and child positions under the two dimen keys.
            holder.minusButton.setOnClickListener(minusListener);
            holder.plusButton.setOnClickListener(plusListener);
            holder.quantityLabel.setTag(R.dimen.gruop_id, groupPosition);
            holder.quantityLabel.setTag(R.dimen.child_id, childPosition);
            holder.minusButton.setTag(R.id.lab_quantity, holder.quantityLabel);
            holder.minusButton.setTag(R.id.but_minus, holder.minusButton);
            holder.plusButton.setTag(R.id.lab_quantity, holder.quantityLabel);
            holder.plusButton.setTag(R.id.but_minus, holder.minusButton);
            holder.mainLayout.setTag(R.id.lab_quantity, holder.quantityLabel);
            holder.mainLayout.setTag(R.id.but_minus, holder.minusButton);
            if (object.optBoolean("fav", false))
                holder.favStar.setVisibility(View.VISIBLE);
            else
                holder.favStar.setVisibility(View.INVISIBLE);
            // A count such as 3 is shown as "3". A count of 0 or less is shown as "-".
            if (object.getInt("QUANTITY") > 0)
                holder.quantityLabel.setText(object.getInt("QUANTITY")
                        + "");
            else
                holder.quantityLabel.setText("-");

            if (object.optBoolean("exclusiva", false))
                holder.exclusiveContainer.setVisibility(View.VISIBLE);
            else
                holder.exclusiveContainer.setVisibility(View.GONE);
            // Subcategory objects get placeholder fields in buildChildItems. The early return
            // means their missing img_url and similar fields are never read.
            if (object.getBoolean("isSubcategory")) {
                holder.description.setVisibility(View.GONE);
                holder.price.setVisibility(View.GONE);
                holder.discountPrice.setVisibility(View.GONE);
                holder.crossedPrice.setVisibility(View.GONE);
                holder.quantityLabel.setVisibility(View.GONE);
                holder.quantitySection.setVisibility(View.GONE);
                holder.minusButton.setVisibility(View.GONE);
                holder.plusButton.setVisibility(View.GONE);
                holder.arrowRight.setVisibility(View.VISIBLE);
                holder.arrowRight.setImageResource(R.drawable.arrow_right);
                convertView.setBackgroundResource(R.color.light_gray);
                holder.bottomLine.setVisibility(View.VISIBLE);
                return convertView;
            } else {
                holder.bottomLine.setVisibility(View.VISIBLE);
                convertView.setBackgroundResource(R.color.light_gray);
                holder.description.setVisibility(View.VISIBLE);
                holder.price.setVisibility(View.VISIBLE);
                holder.quantityLabel.setVisibility(View.VISIBLE);
                holder.quantitySection.setVisibility(View.VISIBLE);
                holder.description.setText(object.getString("descripcion"));
                // If the price text cannot be parsed as money, the raw precio string is shown
                // instead.
                try {
                    holder.price.setText(DeliveryUtils.formatMoneyFromString(
                            object.getString("precio"), currency));
                } catch (ParseException e) {
                    e.printStackTrace();
                    holder.price.setText(object.getString("precio"));
                }
                // getString gives the text "null" for a JSON null, which the check below treats
                // like an empty URL.
                String urlString = object.getString("img_url");

                holder.imageContent.setVisibility(View.VISIBLE);

                // Both branches use the same placeholder and error drawable, so a failed download
                // looks the same as a product with no image.
                if (urlString.matches("null") || urlString.isEmpty())
                    Picasso.with(activity)
                            .load(R.drawable.placeholder2)
                            .transform(new ImageResizeTransform(8, 0))
                            .fit()
                            .placeholder(R.drawable.placeholder2)
                            .error(R.drawable.placeholder2)
                            .into(holder.productImage);
                else
                    Picasso.with(activity).load(urlString)
                            .transform(new ImageResizeTransform(8, 0)).fit()
                            .placeholder(R.drawable.placeholder2)
                            .error(R.drawable.placeholder2)
                            .into(holder.productImage);

                // The discounted price needs both a non-zero restaurant discount and the
                // category's aplica_descuento flag. Otherwise both discount views are hidden,
                // because a recycled row may still show them.
                if (discount != 0) {
                    holder.discountPrice.setVisibility(View.VISIBLE);
                    holder.crossedPrice.setVisibility(View.VISIBLE);
                    Logger.info(
                            "LOG DELIVERY",
                            "apply discount inside menu: "
                                    + groups.getJSONObject(groupPosition)
                                    .optBoolean("aplica_descuento"));

                    if (groups.getJSONObject(groupPosition).optBoolean(
                            "aplica_descuento")) {

                        double discountVal;
                        double val = 0;

                        try {

                            String aux = object.getString("precio");
                            // NumberFormat uses the device's default locale, so grouping and
                            // decimal marks are read that way. For example, in a locale that uses
                            // commas for thousands, "20,000" parses as 20000.
                            val = NumberFormat.getInstance().parse(aux)
                                    .doubleValue();
                            // For example, a price of 20000 with a discount of 15 gives 20000 × (1
                            // − 0.15) = 17000.
                            discountVal = val * (1 - discount / 100);

                        } catch (ParseException e) {
                            // A price that cannot be parsed shows a discounted value of 0,
                            // formatted in the city's currency.
                            discountVal = 0;
                            e.printStackTrace();
                        }


                        holder.discountPrice.setText(DeliveryUtils.formatMoney(
                                discountVal, currency));
                        // Marks the shared child object itself, so later readers of this product,
                        // such as the broadcast DATA, see the flag.
                        object.put("aplica_descuento", true);
                    } else {
                        holder.discountPrice.setVisibility(View.GONE);
                        holder.crossedPrice.setVisibility(View.GONE);
                    }
                } else {
                    holder.discountPrice.setVisibility(View.GONE);
                    holder.crossedPrice.setVisibility(View.GONE);
                }

                // Products with options get no quantity buttons; the row click opens the product
                // detail instead.
                if (object.getInt("opciones") == 1) {
                    holder.minusButton.setVisibility(View.INVISIBLE);
                    holder.plusButton.setVisibility(View.INVISIBLE);
                    holder.arrowRight.setVisibility(View.VISIBLE);
                    holder.arrowRight.setImageResource(R.drawable.arrow_right);
                    // A precio with no digit but 0, such as "0", "0.00" or "", is a price of 0;
                    // any other, with or without grouping separators, is shown.
                    if (object.optString("precio", "0").replaceAll("[^1-9]", "").isEmpty()) {
                        holder.price.setVisibility(View.INVISIBLE);
                    } else {
                        holder.price.setVisibility(View.VISIBLE);
                    }
                    return convertView;
                } else if (object.getInt("opciones") == 0) {
                    holder.plusButton.setVisibility(View.VISIBLE);
                    holder.arrowRight.setVisibility(View.INVISIBLE);
                    if (object.getInt("QUANTITY") > 0) {
                        holder.quantityLabel.setText(object
                                .getInt("QUANTITY") + "");
                        holder.minusButton.setVisibility(View.VISIBLE);
                    } else {
                        holder.quantityLabel.setText("-");
                        holder.minusButton.setVisibility(View.INVISIBLE);
                    }

                }
            }

        } catch (JSONException e) {

            e.printStackTrace();
        }
        return convertView;

    }

    /**
     * Returns 0 for an index past the end, so the list shows no children for that group.
     */
    public int getChildrenCount(int i) {
        try {
            return childItems.getJSONArray(i).length();
        } catch (JSONException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Returns null, not an empty array, when the index is out of range.
     */
    public JSONArray getGroupData(int i) {
        try {
            return childItems.getJSONArray(i);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Equals childItems.length() after every build, because removeEmptyGroups filters both arrays
     * with the same set of indexes.
     */
    public int getGroupCount() {
        return groups.length();
    }

    /**
     * The position is the id. It shifts when updateData drops groups, which matches hasStableIds
     * returning false.
     */
    public long getGroupId(int i) {
        return i;
    }

    /**
     * Cached in the header view's tag. The container field is filled but never read in this file.
     */
    class GroupViewHolder {
        TextView title;
        ImageView arrowDown;
        ImageView openImage;
        ImageView image;
        ImageView favStar;
        RelativeLayout container;
    }

    /**
     * When isExpanded is true, the header is dark with the category image, or no
     * image if "imagen" is null. When collapsed, rows alternate background colours: odd indexes
     * are white, even indexes light gray.
     */
    public View getGroupView(int i, boolean isExpanded, View view, ViewGroup viewgroup) {
        if (view == null) {
            view = inflater.inflate(R.layout.category_row, null);
            GroupViewHolder groupviewholder = new GroupViewHolder();
            groupviewholder.title = (TextView) view
                    .findViewById(R.id.lab_category_name);
            groupviewholder.arrowDown = (ImageView) view
                    .findViewById(R.id.arrow_down);
            groupviewholder.openImage = (ImageView) view
                    .findViewById(R.id.image_open_categ);
            // The container is the parent layout of the open-category image, not a view found by
            // its own id.
            RelativeLayout relativeLayout = (RelativeLayout) view
                    .findViewById(R.id.image_open_categ).getParent();
            groupviewholder.container = relativeLayout;

            groupviewholder.image = (ImageView) view.findViewById(R.id.image);
            groupviewholder.favStar = (ImageView) view
                    .findViewById(R.id.img_star_categ);
            view.setTag(groupviewholder);
        }

        // Runs for both new and recycled headers, since a new header gets its holder just above.
        GroupViewHolder holder = (GroupViewHolder) view.getTag();

        try {
            holder.title.setText(groups.getJSONObject(i).getString("nombre"));
            if (groups.getJSONObject(i).optBoolean("fav", false))
                holder.favStar.setVisibility(View.VISIBLE);
            else
                holder.favStar.setVisibility(View.INVISIBLE);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The expanded style colours the title's parent. The collapsed branch below colours the
        // header view itself.
        if (isExpanded) {
            ((View) holder.title.getParent())
                    .setBackgroundColor(view.getResources().getColor(
                            R.color.new_black_text_restaurant));

            holder.title.setTextColor(view.getResources().getColor(
                    R.color.white));
            holder.arrowDown.setVisibility(View.INVISIBLE);
            holder.openImage.setVisibility(View.VISIBLE);
            holder.image.setVisibility(View.VISIBLE);

            try {
                // The image starts hidden, so if reading the category throws, the image stays
                // hidden.
                holder.image.setVisibility(View.GONE);
                if (!groups.getJSONObject(i).isNull("imagen")) {
                    holder.image.setVisibility(View.VISIBLE);
                    Picasso.with(activity)
                            .load(groups.getJSONObject(i).getString("imagen"))
                            .into(holder.image);
                } else {
                    holder.image.setVisibility(View.GONE);
                    // Loading the placeholder into the hidden view replaces any image request left
                    // on a recycled header.
                    Picasso.with(activity).load(R.drawable.placeholder2)
                            .into(holder.image);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // Integer division rounds down, so (i / 2) * 2 differs from i only when i is odd. For
            // example, 3 gives 2, so the row is white; 4 gives 4, so it is light gray.
            if (i != (i / 2) * 2) {
                view.setBackgroundColor(view.getContext().getResources()
                        .getColor(R.color.white));
            } else {
                view.setBackgroundColor(view.getContext().getResources()
                        .getColor(R.color.light_gray));
            }
            holder.title.setTextColor(view.getResources().getColor(
                    R.color.new_dark_gray_text_restaurant));
            holder.arrowDown.setVisibility(View.VISIBLE);
            holder.openImage.setVisibility(View.INVISIBLE);
            holder.image.setVisibility(View.GONE);

        }

        return view;
    }

    /**
     * Ids are positions, and positions change when groups are filtered or the data is replaced.
     */
    public boolean hasStableIds() {
        return false;
    }

    /**
     * Every child can be selected. Row taps themselves arrive through the listener on mainLayout.
     */
    public boolean isChildSelectable(int i, int j) {
        return true;
    }

    /**
     * Turns each group into a flat child list. For supercategoria == 1 the children are its
     * subcategorias, given placeholder product fields so they can be bound like products. For
     * supercategoria == 0 the children are Productos, followed by Productos2x1, followed by any
     * custom products. A group with another supercategoria value, or one that throws a
     * JSONException, keeps its index with no child list, so removeEmptyGroups drops it together
     * with its group.
     */
    public JSONArray buildChildItems(JSONArray menuGroups, boolean setup) {

        // put(j, ...) keeps each list at its category's index. A skipped category leaves a null
        // entry, which removeEmptyGroups treats as empty.
        JSONArray childLists = new JSONArray();
        for (int j = 0; j < menuGroups.length(); j++) {
            try {
                JSONObject group = menuGroups.getJSONObject(j);
                // getInt throws when supercategoria is missing, and the catch leaves that index
                // without a child list.
                if (group.getInt("supercategoria") == 1) {
                    for (int i = 0; i < group.getJSONArray("subcategorias")
                            .length(); i++) {

                        // The placeholder fields let subcategories pass through the same binding
                        // and click code as products. opciones is stored as the text "0", which
                        // getInt still reads as 0.
                        group.getJSONArray("subcategorias").getJSONObject(i)
                                .put("isSubcategory", true);
                        group.getJSONArray("subcategorias").getJSONObject(i)
                                .put("descripcion", "");
                        group.getJSONArray("subcategorias").getJSONObject(i)
                                .put("precio", "0");
                        group.getJSONArray("subcategorias").getJSONObject(i)
                                .put("desactivado", "0");
                        group.getJSONArray("subcategorias").getJSONObject(i)
                                .put("opciones", "0");

                        // QUANTITY is only reset on the first build, so a rebuild in updateData
                        // keeps the counts already on each object.
                        if (setup)
                            group.getJSONArray("subcategorias").getJSONObject(i)
                                    .put("QUANTITY", 0);

                        group.getJSONArray("subcategorias").getJSONObject(i)
                                .put("CATEGORY", group.getString("nombre"));
                    }
                    childLists.put(j, group.getJSONArray("subcategorias"));

                } else if (group.getInt("supercategoria") == 0) {
                    // The fields written here mark each item as a product and record its category
                    // name in CATEGORY.
                    for (int i = 0; i < group.getJSONArray("Productos")
                            .length(); i++) {

                        group.getJSONArray("Productos").getJSONObject(i)
                                .put("isSubcategory", false);
                        group.getJSONArray("Productos").getJSONObject(i)
                                .put("pertenece", "0");
                        group.getJSONArray("Productos").getJSONObject(i)
                                .put("orden", "0");

                        if (setup)
                            group.getJSONArray("Productos").getJSONObject(i)
                                    .put("QUANTITY", 0);
                        group.getJSONArray("Productos").getJSONObject(i)
                                .put("CATEGORY", group.getString("nombre"));
                    }

                    // Items from Productos2x1 get the same fields and are then appended to the end
                    // of Productos, after the regular products.
                    for (int i = 0; i < group.getJSONArray("Productos2x1")
                            .length(); i++) {

                        group.getJSONArray("Productos2x1").getJSONObject(i)
                                .put("isSubcategory", false);
                        group.getJSONArray("Productos2x1").getJSONObject(i)
                                .put("pertenece", "0");
                        group.getJSONArray("Productos2x1").getJSONObject(i)
                                .put("orden", "0");
                        if (setup)
                            group.getJSONArray("Productos2x1").getJSONObject(i)
                                    .put("QUANTITY", 0);
                        group.getJSONArray("Productos2x1").getJSONObject(i)
                                .put("CATEGORY", group.getString("nombre"));

                        group.getJSONArray("Productos").put(
                                group.getJSONArray("Productos2x1")
                                        .getJSONObject(i));
                    }

                    // Emptying Productos2x1 after the merge stops a later rebuild over the same
                    // objects from appending those items a second time.
                    group.put("Productos2x1", new JSONArray());
                    // Runs after the 2x1 merge, so custom products come after both lists.
                    addCustomProducts(group, setup);

                    childLists.put(j, group.getJSONArray("Productos"));
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        Logger.debug("iarl", "iarl product grid response " + childLists);
        // This also replaces the groups field, so callers must not rely on groups keeping its
        // earlier length.
        return removeEmptyGroups(childLists);
    }

    // Drops empty or missing child lists together with their groups.
    private JSONArray removeEmptyGroups(JSONArray childLists) {
        // The loop runs to groups.length(). optJSONArray returns null for a missing or
        // out-of-range index, so a group whose list was never built is removed.
        JSONArray filteredGroups = new JSONArray();
        Set<Integer> removedIndexes = new HashSet<>();
        for (int i = 0; i < groups.length(); i++) {
            JSONArray group = childLists.optJSONArray(i);
            if (!isEmptyArray(group)) {
                filteredGroups.put(group);
            } else {
                removedIndexes.add(i);
            }
        }

        // For example, child lists [A, [], B] give filtered lists [A, B], removed indexes {1} and
        // groups [g0, g2].
        JSONArray updatedItems = new JSONArray();
        for (int i = 0; i < groups.length(); i++) {
            if (!removedIndexes.contains(i)) {
                updatedItems.put(groups.optJSONObject(i));
            }
        }
        // Replacing the field here is what keeps groups aligned with the returned child lists.
        groups = updatedItems;
        return filteredGroups;
    }

    private boolean isEmptyArray(JSONArray group) {
        return group == null || group.length() == 0;
    }

    /**
     * Custom products are added only on the first build (setup is true). They are shown to guests,
     * or when AppConfig.getOrderCount() is at most the product's "ordenes" value. The product's own
     * QUANTITY is always reset to 0.
     */
    private void addCustomProducts(JSONObject group, boolean setup) throws JSONException {
        // The products array is read before the early return, so a category without Productos
        // throws even when setup is false.
        JSONArray products = group.getJSONArray("Productos");
        JSONArray customProducts = group.optJSONArray("ProductosCustom");
        if (!setup || customProducts == null || customProducts.length() == 0) {
            return;
        }

        for (int i = 0, size = customProducts.length(); i < size; i++) {
            JSONObject customProduct = customProducts.getJSONObject(i);
            customProduct.put("isSubcategory", false);
            customProduct.put("pertenece", "0");
            customProduct.put("orden", "0");
            customProduct.put("QUANTITY", 0);
            customProduct.put("CATEGORY", group.getString("nombre"));
            // optInt gives 0 when ordenes is missing. A signed-in user then sees the product only
            // while the order count is 0 or less. With ordenes 2, an order count of 1 shows it and
            // 3 hides it.
            int ordersCount = customProduct.optInt("ordenes");
            // IS_GUEST defaults to true when it is not stored, so such users are treated as guests
            // and see every custom product.
            if (activity.settingsPreferences.getBoolean("IS_GUEST", true)
                    || AppConfig.getOrderCount() <= ordersCount) {
                products.put(customProduct);
            }

        }
    }

    /**
     * Asks the activity whether one more unit is allowed. If so, it increments QUANTITY, updates
     * the label, shows the minus button and broadcasts ACTION 1. If not, it shows
     * MaxProductReachDialog with the product's restringir text.
     */
    private void onPlusClick(View view) {
        TextView quantityLabel = (TextView) view.getTag(R.id.lab_quantity);
        Button minusButton = (Button) view.getTag(R.id.but_minus);
        // The positions are stored as Integer tags, so toString and parseInt turn them back into
        // ints.
        int groupPosition = Integer.parseInt(quantityLabel.getTag(R.dimen.gruop_id).toString());
        int childPosition = Integer.parseInt(quantityLabel.getTag(R.dimen.child_id).toString());

        try {
            JSONObject jsonObject = childItems.getJSONArray(groupPosition).getJSONObject(childPosition);
            Logger.info("LOG DELIVERY", "onclick plus groupPosition: " + childItems.getJSONArray(groupPosition));
            Logger.info("LOG DELIVERY", "onclick plus childPosition: " + childItems.getJSONArray(groupPosition).getJSONObject(childPosition));
            if (activity.updateProductQuantity(jsonObject, true)) {
                // This reads the same array element as jsonObject, so the broadcast DATA below
                // carries the new QUANTITY.
                int previousQuantity = childItems.getJSONArray(groupPosition).getJSONObject(childPosition).getInt("QUANTITY");
                childItems.getJSONArray(groupPosition).getJSONObject(childPosition).put("QUANTITY", previousQuantity + 1);
                int quantity = childItems.getJSONArray(groupPosition).getJSONObject(childPosition).getInt("QUANTITY");
                quantityLabel.setText(quantity + "");
                if (quantity > 0) { minusButton.setVisibility(View.VISIBLE); }

                // GROUP and CHILD let the receiver of the broadcast find this row again.
                // readable_extras is cleared to an empty string.
                jsonObject.put("GROUP", groupPosition);
                jsonObject.put("CHILD", childPosition);
                jsonObject.put("readable_extras", "");

                Intent i = new Intent("com.mivirel.android.domicilios.action.updateitemscount");

                i.putExtra("ACTION", 1);
                i.putExtra("DATA", jsonObject.toString());
                inflater.getContext().sendBroadcast(i);
            } else {
                MaxProductReachDialog dialog = new MaxProductReachDialog();
                Bundle bundle = new Bundle();
                // getString throws when restringir is missing; the catch then skips showing the
                // dialog.
                bundle.putString("restringir", jsonObject.getString("restringir"));
                dialog.setArguments(bundle);
                dialog.show(activity.getSupportFragmentManager(), "maxReach");
            }
        } catch (JSONException e) { e.printStackTrace(); }
    }

    /**
     * Has no lower bound and does not refresh any views. The caller decides when the list is
     * redrawn.
     */
    public void decrementQuantity(int groupPosition, int childPosition) throws JSONException {
        int previousQuantity = childItems.getJSONArray(groupPosition).getJSONObject(childPosition).getInt("QUANTITY");
        childItems.getJSONArray(groupPosition).getJSONObject(childPosition).put("QUANTITY", previousQuantity - 1);
    }

    /**
     * Treats the entry at subGroupPosition as a nested array. A JSONException reaches the caller
     * if that entry is not an array.
     */
    public void decrementSubQuantity(int groupPosition, int subGroupPosition, int childPosition) throws JSONException {
        int previousQuantity = childItems.getJSONArray(groupPosition).getJSONArray(subGroupPosition).getJSONObject(childPosition).getInt("QUANTITY");
        childItems.getJSONArray(groupPosition).getJSONArray(subGroupPosition).getJSONObject(childPosition).put("QUANTITY", previousQuantity - 1);
    }

    /**
     * Counterpart of decrementQuantity. It changes only the stored QUANTITY, not the labels or the
     * buttons.
     */
    public void incrementQuantity(int groupPosition, int childPosition) throws JSONException {
        int previousQuantity = childItems.getJSONArray(groupPosition).getJSONObject(childPosition).getInt("QUANTITY");
        childItems.getJSONArray(groupPosition).getJSONObject(childPosition).put("QUANTITY", previousQuantity + 1);
    }

    public void incrementSubQuantity(int groupPosition, int subGroupPosition, int childPosition) throws JSONException {
        int previousQuantity = childItems.getJSONArray(groupPosition).getJSONArray(subGroupPosition).getJSONObject(childPosition).getInt("QUANTITY");
        childItems.getJSONArray(groupPosition).getJSONArray(subGroupPosition).getJSONObject(childPosition).put("QUANTITY", previousQuantity + 1);
    }

    /**
     * The stored quantity never drops below 0. For example, 3 becomes 2. Both 1 and 0 become 0,
     * which shows "-" and hides the minus button. ACTION 2 is broadcast in every case that reaches
     * it.
     */
    private void onMinusClick(View view) {
        TextView quantityLabel = (TextView) view.getTag(R.id.lab_quantity);
        Button minusButton = (Button) view.getTag(R.id.but_minus);
        int groupPosition = Integer.parseInt(quantityLabel.getTag(R.dimen.gruop_id).toString());
        int childPosition = Integer.parseInt(quantityLabel.getTag(R.dimen.child_id).toString());

        try {
            JSONObject jsonObject = childItems.getJSONArray(groupPosition).getJSONObject(childPosition);
            Logger.info("LOG DELIVERY", "onclick minus: " + childItems.getJSONArray(groupPosition).getJSONObject(childPosition));
            // The boolean result is not used, so the decrement below happens whether or not the
            // activity accepts it.
            activity.updateProductQuantity(jsonObject, false);

            int previousQuantity = childItems.getJSONArray(groupPosition).getJSONObject(childPosition).getInt("QUANTITY");

            if (previousQuantity - 1 > 0) {
                childItems.getJSONArray(groupPosition).getJSONObject(childPosition).put("QUANTITY", previousQuantity - 1);
                int quantity = childItems.getJSONArray(groupPosition).getJSONObject(childPosition).getInt("QUANTITY");
                quantityLabel.setText(quantity + "");
            } else {
                minusButton.setVisibility(View.INVISIBLE);
                childItems.getJSONArray(groupPosition).getJSONObject(childPosition).put("QUANTITY", 0);
                quantityLabel.setText("-");
            }

            Intent i = new Intent("com.mivirel.android.domicilios.action.updateitemscount");
            i.putExtra("ACTION", 2);
            jsonObject.put("GROUP", groupPosition);
            jsonObject.put("CHILD", childPosition);
            i.putExtra("DATA", jsonObject.toString());

            inflater.getContext().sendBroadcast(i);
        } catch (JSONException e) { e.printStackTrace(); }
    }

    /**
     * Handles taps on the whole row. A subcategory opens the subcategory view, with the title's
     * parent hidden and the title set to its name. A product becomes the selected product, tagged
     * with GROUP and CHILD, and opens the detail screen. The second argument is false when
     * opciones is 1 and true otherwise.
     */
    @Override
    public void onClick(View view) {
        TextView quantityLabel = (TextView) view.getTag(R.id.lab_quantity);
        int groupPosition = Integer.parseInt(quantityLabel.getTag(R.dimen.gruop_id).toString());
        int childPosition = Integer.parseInt(quantityLabel.getTag(R.dimen.child_id).toString());

        JSONObject jsonObject = getChildData(groupPosition, childPosition);
        try {
            if (jsonObject.getBoolean("isSubcategory")) {
                ((ViewGroup) activity.getSubcategoryTitle().getParent())
                        .setVisibility(View.INVISIBLE);
                activity.getSubcategoryTitle().setText(jsonObject.getString("nombre"));
                activity.showSubcategory(jsonObject.toString());
            } else if (jsonObject.getInt("opciones") == 1) {
                // The step counter is reset before each product detail opens, as is done in the
                // branch below.
                activity.currentStep = 0;
                activity.setSelectedProduct(jsonObject);
                activity.getSelectedProduct().put("GROUP", groupPosition);
                activity.getSelectedProduct().put("CHILD", childPosition);
                activity.openProductDetail(activity.getSelectedProduct().toString(), false, false);

            } else {
                activity.currentStep = 0;
                activity.setSelectedProduct(jsonObject);
                activity.getSelectedProduct().put("GROUP", groupPosition);
                activity.getSelectedProduct().put("CHILD", childPosition);
                activity.openProductDetail(activity.getSelectedProduct().toString(), true, false);
            }
        } catch (JSONException e) {

            e.printStackTrace();
        }
    }
}
