/*
 * Backs a list of saved addresses held as a JSONArray, drawing each row with a name, a street, an
 * arrow and a hidden delete button. setSelectable and a long press switch rows between the arrow
 * and the delete button through paired disappear and appear animations, whose listeners chain
 * toggleRowState calls and clear the shared animating flag. A tap on a delete button opens a
 * confirmation dialog and records that row. removeAddress then drops the address from the array
 * and animates the recorded row away. Only when that animation ends does it start
 * AddressDeleteTask and refresh the list, showing the empty-list layout if nothing is left.
 */
package com.mivirel.android.domiciliosbogota.adapter;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivirel.android.domiciliosbogota.tasks.AddressDeleteTask;
import com.mivirel.android.domiciliosbogota.ui.CheckoutBaseActivity;
import com.mivirel.android.domiciliosbogota.ui.dialogs.RemoveAddressDialog;
import com.mivirel.android.domiciliosbogota.util.Logger;
import com.mivirel.android.peru.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddressAdapter extends BaseAdapter implements android.view.View.OnClickListener, AdapterView.OnItemLongClickListener {

    private JSONArray addresses;
    private LayoutInflater inflater;
    private boolean hasHeader;
    private boolean selectable;
    private CheckoutBaseActivity activity;
    /**
     * Row to animate away on removal. onClick sets it to the parent of the tapped delete button,
     * and animateRowRemoval reads it, so it stays null until a delete button has been tapped.
     */
    private View rowView;
    /**
     * Set by setSelectable so the next getView pass animates the switch between arrow and delete
     * button instead of swapping them at once; toggleRowState clears it when a switch animation
     * ends.
     */
    private boolean animating = false;
    private boolean fadeInRows = false;
    private boolean fadeOutRows = false;
    /**
     * The "settings" preferences, read when the delete task starts to supply the stored "User" and
     * "CITY_ID" values.
     */
    private SharedPreferences prefs;

    /**
     * Constructor
     *
     * @param addresses
     * @param inflater
     * @param hasHeader
     * @param selectable
     * @param activity
     */
    public AddressAdapter(JSONArray addresses, LayoutInflater inflater, boolean hasHeader, boolean selectable, CheckoutBaseActivity activity) {
        this.addresses = addresses;
        this.inflater = inflater;
        this.hasHeader = hasHeader;
        this.selectable = selectable;
        this.activity = activity;

        prefs = this.activity.getSharedPreferences("settings", CheckoutBaseActivity.MODE_PRIVATE);
    }

    /**
     * Sets the row view animated on removal
     * @param view
     */
    public void setRowView(View view) {
        this.rowView = view;
    }

    public boolean isSelectable() {
        return selectable;
    }

    /**
     *
     * @param selectable boolean
     */
    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
        // notifyDataSetChanged only requests a redraw, so animating is already true by the time
        // getView runs for the visible rows.
        notifyDataSetChanged();
        animating = true;
    }

    /**
     * Gets the addresses
     *
     * @return JSONArray
     */
    public JSONArray getAddresses() {
        return addresses;
    }

    /**
     * Gets the total number of addresses
     * @return
     */
    @Override
    public int getCount() {
        return addresses.length();
    }

    /**
     * Gets the address details at the given position
     *
     * @param position
     * @return JSONObject
     */
    @Override
    public Object getItem(int position) {
        return getAddressAt(position);
    }

    /**
     * Gets the address details at the given position
     * @param position
     * @return JSONObject
     */
    public JSONObject getAddressAt(int position) {
        JSONObject item;
        try {
            // With a header the list position is one ahead of the array index, so position 1 reads
            // element 0.
            if (hasHeader)
                item = addresses.getJSONObject(position - 1);
            else
                item = addresses.getJSONObject(position);
        } catch (JSONException e) {
            e.printStackTrace();
            // A position with no object behind it, such as index -1 when position 0 is the header,
            // gives an empty JSONObject rather than an exception.
            item = new JSONObject();
        }
        return item;
    }

    /**
     * Gets the item id, always 0
     *
     * @param position
     * @return
     */
    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Builds the address view at the given position
     *
     * @param position
     * @param view
     * @param parent
     * @return View
     */
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Rows are inflated only when there is none to recycle; the ViewHolder stored as the tag
        // saves repeated findViewById lookups when a row is reused.
        if (view == null) {
            view = inflater.inflate(R.layout.address_row, null);

            ViewHolder viewHolder = new ViewHolder();
            viewHolder.nameLabel = (TextView) view.findViewById(R.id.lab_address_name);
            viewHolder.addressLabel = (TextView) view.findViewById(R.id.lab_address);
            // The row layout is taken as the parent of the address label, so the background colour
            // and fade animations apply to that container.
            viewHolder.rowLayout = (RelativeLayout) view.findViewById(R.id.lab_address).getParent();
            viewHolder.arrowImage = (ImageView) view.findViewById(R.id.img_arrow_address_list);
            viewHolder.deleteButton = view.findViewById(R.id.layout_remove_address);
            view.setTag(viewHolder);
        }

        ViewHolder viewHolder = (ViewHolder) view.getTag();

        // The name label's tag records whether a row has been faded in: RowAnimationListener sets
        // it to true after a fade-in and back to null after a fade-out, so only rows in the other
        // state are animated and the rest just get their final visibility.
        if (fadeInRows) {
            if (viewHolder.nameLabel.getTag() == null) {
                showRow(viewHolder);
            } else {
                viewHolder.rowLayout.setVisibility(View.VISIBLE);
            }
        }
        if (fadeOutRows) {
            if (viewHolder.nameLabel.getTag() != null) {
                hideRow(viewHolder);
            } else {
                viewHolder.rowLayout.setVisibility(View.GONE);
            }
        }
        try {
            // This indexes addresses by position with no header offset. A missing "nombre" or
            // "direccion" skips the rest of the setup, leaving the recycled row's earlier values.
            viewHolder.nameLabel.setText(addresses.getJSONObject(position).getString("nombre"));
            viewHolder.addressLabel.setText(addresses.getJSONObject(position).getString("direccion"));
            // The position is kept on the delete button so showDeleteDialog can find which address
            // was tapped.
            viewHolder.deleteButton.setTag(position);
            if (selectable) {
                viewHolder.deleteButton.setOnClickListener(this);
                // The arrow tag holds whether the arrow is visible. A fresh row's tag is not set
                // yet; it has no arrow to animate out and shows the delete button at once.
                if (animating && Boolean.TRUE.equals(viewHolder.arrowImage.getTag())) {
                    animateArrowOut(viewHolder);
                } else {
                    viewHolder.arrowImage.setVisibility(View.INVISIBLE);
                    viewHolder.deleteButton.setVisibility(View.VISIBLE);
                    viewHolder.arrowImage.setTag(false);
                }
            } else {
                // Leaving selectable mode animates the delete button out on each redrawn row while
                // animating is set; the arrow comes back once that animation ends.
                if (animating) {
                    animateDeleteOut(viewHolder);
                } else {
                    viewHolder.arrowImage.setVisibility(View.VISIBLE);
                    viewHolder.deleteButton.setVisibility(View.INVISIBLE);
                    viewHolder.arrowImage.setTag(true);
                }
            }
            // Odd positions get the light gray background and even ones white: for position 3, 3 /
            // 2 * 2 is 2, which differs from 3; for 4 it is 4.
            if (position != (position / 2 * 2)) {
                viewHolder.rowLayout.setBackgroundColor(view.getContext().getResources().getColor(R.color.light_gray));
            } else {
                viewHolder.rowLayout.setBackgroundColor(view.getContext().getResources().getColor(R.color.white));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return view;
    }

    /**
     * Show row
     *
     * @param viewHolder
     */
    public void showRow(ViewHolder viewHolder) {
        // Fades the row in; when the fade ends the listener makes the row visible and marks its
        // name label tag as shown.
        RowAnimationListener animationListener = new RowAnimationListener();
        animationListener.setShowing(true);
        animationListener.setRowView(viewHolder.rowLayout);
        Animation showAnimation = AnimationUtils.loadAnimation(inflater.getContext(), android.R.anim.fade_in);
        showAnimation.setAnimationListener(animationListener);
        viewHolder.rowLayout.startAnimation(showAnimation);
    }

    /**
     * Hide row
     *
     * @param viewHolder
     */
    public void hideRow(ViewHolder viewHolder) {
        // Fades the row out. When the fade ends the listener hides the row, clears the name label
        // tag and empties the whole address list if it still has entries.
        RowAnimationListener animationListener = new RowAnimationListener();
        animationListener.setShowing(false);
        animationListener.setRowView(viewHolder.rowLayout);
        Animation hideAnimation = AnimationUtils.loadAnimation(inflater.getContext(), android.R.anim.fade_out);
        hideAnimation.setAnimationListener(animationListener);
        viewHolder.rowLayout.startAnimation(hideAnimation);
    }

    /**
     * Animate arrow out
     * @param viewHolder
     */
    public void animateArrowOut(ViewHolder viewHolder) {
        // Plays the arrow's disappear animation. When it ends, toggleRowState hides the arrow and
        // plays the appear animation on the delete button.
        RemoveAnimationListener animationListener = new RemoveAnimationListener();
        animationListener.setPrimaryView(viewHolder.arrowImage);
        animationListener.setSecondaryView(viewHolder.deleteButton);
        Animation hideAnimation = AnimationUtils.loadAnimation(inflater.getContext(), R.anim.anim_dissapear_arrow);
        hideAnimation.setAnimationListener(animationListener);
        viewHolder.arrowImage.startAnimation(hideAnimation);
    }

    /**
     * Animate delete out
     *
     * @param viewHolder
     */
    public void animateDeleteOut(ViewHolder viewHolder) {
        // Reverse of animateArrowOut: when the delete button's disappear animation ends,
        // toggleRowState hides it and brings the arrow back.
        RemoveAnimationListener animationListener = new RemoveAnimationListener();
        animationListener.setPrimaryView(viewHolder.deleteButton);
        animationListener.setSecondaryView(viewHolder.arrowImage);
        Animation hideAnimation = AnimationUtils.loadAnimation(inflater.getContext(), R.anim.anim_dissapear_delete);
        hideAnimation.setAnimationListener(animationListener);
        viewHolder.deleteButton.startAnimation(hideAnimation);
    }

    /**
     * hide arrow
     * @param view
     */
    public void hideArrowOf(View view) {
        // Same chain as animateArrowOut, but the arrow and delete button are looked up by id
        // inside a row view, for rows reached through a long press rather than a ViewHolder.
        RemoveAnimationListener animationListener = new RemoveAnimationListener();
        animationListener.setPrimaryView(view.findViewById(R.id.img_arrow_address_list));
        animationListener.setSecondaryView(view.findViewById(R.id.layout_remove_address));
        Animation hideAnimation = AnimationUtils.loadAnimation(inflater.getContext(), R.anim.anim_dissapear_arrow);
        hideAnimation.setAnimationListener(animationListener);
        view.findViewById(R.id.img_arrow_address_list).startAnimation(hideAnimation);
    }

    /**
     * Hide delete
     *
     * @param view
     */
    public void hideDeleteOf(View view) {
        RemoveAnimationListener animationListener = new RemoveAnimationListener();
        animationListener.setPrimaryView(view.findViewById(R.id.layout_remove_address));
        animationListener.setSecondaryView(view.findViewById(R.id.img_arrow_address_list));
        Animation hideAnimation = AnimationUtils.loadAnimation(inflater.getContext(), R.anim.anim_dissapear_delete);
        hideAnimation.setAnimationListener(animationListener);
        view.findViewById(R.id.layout_remove_address).startAnimation(hideAnimation);
    }

    @Override
    public void onClick(View v) {
        // Only the delete button is handled. Its tag holds the row position, and its parent
        // becomes the row that removeAddress will animate away.
        switch (v.getId()) {
            case R.id.layout_remove_address:
                showDeleteDialog(v);
                setRowView((View) v.getParent());
                break;
        }
    }

    /**
     * Show deletion dialog
     *
     * @param v
     */
    private void showDeleteDialog(View v) {
        Logger.debug("LOG DELIVERY", "popup remove position: " + v.getTag());
        RemoveAddressDialog dialog = new RemoveAddressDialog();
        Bundle args = new Bundle();

        try {
            // The dialog receives the address's "nombre", "direccion" and "id"; if any is missing,
            // the JSONException is logged and no dialog is shown.
            args.putString("nombre", addresses.getJSONObject((Integer) v.getTag()).getString("nombre"));
            args.putString("direccion", addresses.getJSONObject((Integer) v.getTag()).getString("direccion"));
            args.putString("id", addresses.getJSONObject((Integer) v.getTag()).getString("id"));

            dialog.setArguments(args);
            dialog.show(activity.getSupportFragmentManager(), "confirmDelete");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Remove address from local list
     *
     * @param addressId
     */
    public void removeAddress(String addressId) {
        // Builds a new array of every address whose "id" differs, ignoring case, from addressId:
        // with ids "4" and "9", removing "9" leaves only "4". Each match starts the removal
        // animation on rowView. The array is replaced at once, while the server delete and the
        // list refresh wait for the animation to end.
        JSONArray updatedAddresses = new JSONArray();
        for (int i = 0, len = addresses.length(); i < len; i++) {
            try {
                if (!addresses.getJSONObject(i).optString("id").equalsIgnoreCase(addressId))
                    updatedAddresses.put(addresses.getJSONObject(i));
                else
                    animateRowRemoval(addressId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        addresses = updatedAddresses;
    }

    /**
     * Animates a row removal
     * @param addressId String
     */
    private void animateRowRemoval(String addressId) {
        // The listener carries the address id so its end handler can pass it to the delete task;
        // that branch runs only when rowView has the id R.id.layout_address_row.
        Animation hideAnimation = AnimationUtils.loadAnimation(inflater.getContext(), R.anim.anim_dissapear_row);
        RemoveAnimationListener animationListener = new RemoveAnimationListener();
        animationListener.setPrimaryView(rowView);
        animationListener.setAddressId(addressId);
        hideAnimation.setAnimationListener(animationListener);
        rowView.startAnimation(hideAnimation);
    }

    /**
     * Interchanges visibility of the arrow/delete-button on each view
     *
     * @param primaryView
     * @param secondaryView
     */
    private void toggleRowState(View primaryView, View secondaryView) {
        // Runs when a disappear or appear animation ends. With a secondary view, the primary is
        // hidden and the secondary gets the appear animation; that animation's listener has no
        // secondary, so the next call just makes the view visible. Example: arrow-out ends, the
        // arrow turns invisible with tag false, the delete button animates in, and its end call
        // shows it.
        if (primaryView.getId() == R.id.img_arrow_address_list) {
            if (secondaryView != null) {
                primaryView.setVisibility(View.INVISIBLE);
                // The arrow tag tracks arrow visibility, which getView reads to choose between
                // animating the arrow out and swapping directly.
                primaryView.setTag(false);
                RemoveAnimationListener removeAnimationListener = new RemoveAnimationListener();
                removeAnimationListener.setPrimaryView(secondaryView);
                Animation appearAnimation = AnimationUtils.loadAnimation(inflater.getContext(), R.anim.anim_appear_delete);
                appearAnimation.setAnimationListener(removeAnimationListener);
                secondaryView.startAnimation(appearAnimation);
            } else {
                primaryView.setVisibility(View.VISIBLE);
                primaryView.setTag(true);
            }
        } else if (primaryView.getId() == R.id.layout_remove_address) {
            if (secondaryView != null) {
                primaryView.setVisibility(View.INVISIBLE);
                RemoveAnimationListener animationListener = new RemoveAnimationListener();
                animationListener.setPrimaryView(secondaryView);
                Animation appearAnimation = AnimationUtils.loadAnimation(inflater.getContext(), R.anim.anim_appear_delete);
                appearAnimation.setAnimationListener(animationListener);
                secondaryView.startAnimation(appearAnimation);
            } else {
                primaryView.setVisibility(View.VISIBLE);
            }
        }
        // Clearing the flag after each step lets later redraws swap arrow and delete button
        // without animation.
        animating = false;
    }

    /**
     *
     * @param adapterView AdapterView
     * @param view View
     * @param position int
     * @param id long
     * @return boolean
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        // A long press on a row whose delete button is hidden wires the button's click and starts
        // the arrow-out chain. Returning true marks the long press as consumed.
        if (! view.findViewById(R.id.layout_remove_address).isShown()) {
            view.findViewById(R.id.layout_remove_address).setOnClickListener(this);
            hideArrowOf(view);
        }
        return true;
    }


    /**
     * View holder
     */
    class ViewHolder {
        /**
         * Child views of one inflated row, stored as the row's tag so recycled rows skip the
         * lookups.
         */
        TextView nameLabel;
        TextView addressLabel;
        RelativeLayout rowLayout;
        ImageView arrowImage;
        View deleteButton;
    }

    /**
     * Remove animation listener
     */
    public class RemoveAnimationListener implements Animation.AnimationListener {

        /**
         * primaryView is the view whose animation this listener follows; secondaryView, when set,
         * is the one to bring in next; addressId is set only for a whole-row removal.
         */
        View primaryView;
        View secondaryView;
        String addressId;
        boolean started = false;

        public void setPrimaryView(View view) {
            primaryView = view;
        }

        public void setSecondaryView(View view) {
            secondaryView = view;
        }

        public void setAddressId(String addressId) {
            this.addressId = addressId;
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Only the whole-row removal animation takes this branch; arrow and delete button
            // animations go to toggleRowState instead.
            if (primaryView.getId() == R.id.layout_address_row) {
                AddressDeleteTask task = new AddressDeleteTask(activity, prefs);
                // The task gets the address id, the stored "User" id (defaulting to "0") and the
                // stored "CITY_ID".
                task.execute(addressId, prefs.getString("User", "0"), prefs.getString("CITY_ID", ""));
                // removeAddress already shortened the array, so this refresh drops the row from
                // the list.
                notifyDataSetChanged();

                // Show the empty message if there are no addresses left
                if (addresses.length() == 0) {
                    activity.findViewById(R.id.layout_edit_address).setVisibility(View.INVISIBLE);

                    activity.findViewById(R.id.text_title).setVisibility(View.GONE);
                    activity.findViewById(R.id.layout_no_address_list).setVisibility(View.VISIBLE);
                }
            } else {
                toggleRowState(primaryView, secondaryView);
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }

    /**
     * Row animation listener
     */
    public class RowAnimationListener implements Animation.AnimationListener {

        View rowView;
        boolean showing;

        public void setRowView(View view) {
            rowView = view;
        }

        public void setShowing(boolean show) {
            showing = show;
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // After a fade-in the name label tag is set to true so getView treats the row as
            // shown; after a fade-out it is reset to null.
            if (showing) {
                rowView.setVisibility(View.VISIBLE);
                rowView.findViewById(R.id.lab_address_name).setTag(true);
            } else {
                rowView.setVisibility(View.GONE);
                rowView.findViewById(R.id.lab_address_name).setTag(null);

                // isEmpty comes from BaseAdapter and checks getCount, so a fade-out empties the
                // whole address array and redraws, not just this row.
                if (!isEmpty()) {
                    addresses = new JSONArray();
                    notifyDataSetChanged();
                }
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }
}
