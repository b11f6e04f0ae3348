/*
 * Shows a row of selectable address-item chips led by a synthetic "all" chip with id -1, which
 * starts selected at position 0. The selected chip is bound with view type 0 and chip_layout, and
 * every other chip with type 1 and empty_chip_layout. Changing the selection therefore rebinds the
 * two affected positions and swaps their layouts. Tapping an unselected chip moves the selection
 * and reports it to the listener, with null meaning "all".
 */
package com.mivirel.android.domiciliosbogota.adapters.express;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivirel.android.domiciliosbogota.model.entity.AddressItem;
import com.mivirel.android.peru.R;

import java.util.ArrayList;
import java.util.List;

public class ChipAdapter extends RecyclerView.Adapter {

    private final Context context;
    private final List<AddressItem> chips = new ArrayList<AddressItem>();
    private final LayoutInflater inflater;
    private ChipSelectionListener listener;
    /**
     * Position of the one chip drawn as selected. getItemViewType reads it, so it must change
     * before the affected rows are notified.
     */
    private int selectedPosition = 0;

    public ChipAdapter(Context context, List<AddressItem> categories) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        chips.add(createAllCategory());
        chips.addAll(categories);
    }

    @Override
    public int getItemViewType(int position) {
        return selectedPosition == position ? 0 : 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        int layout = viewType == 0 ? R.layout.chip_layout : R.layout.empty_chip_layout;
        View itemView = inflater.inflate(layout, viewGroup, false);
        return new ChipViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        final ChipViewHolder chipHolder = (ChipViewHolder) viewHolder;
        AddressItem addressItem = chips.get(position);
        chipHolder.label.setText(addressItem.getName());

        int style = getItemViewType(position);
        if (style == 0) {
            // The selected chip gets no click action, so tapping it again does nothing. Setting
            // null also clears a listener left on a recycled view.
            chipHolder.container.setOnClickListener(null);
        } else {
            chipHolder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectChip(chipHolder);
                }
            });
        }
    }

    private void selectChip(ChipViewHolder chipHolder) {
        // Both the old and new positions are notified, so the old chip rebinds with the unselected
        // layout and the new one with the selected layout.
        int prevSelectedPosition = selectedPosition;
        selectedPosition = chipHolder.getAdapterPosition();
        notifyItemChanged(prevSelectedPosition);
        notifyItemChanged(selectedPosition);
        if (listener != null) {
            AddressItem addressItem = chips.get(selectedPosition);
            // The "all" chip is reported as null so the listener can treat it as no filter.
            addressItem = addressItem.getId() == -1 ? null : addressItem;
            listener.onChipSelected(addressItem);
        }
    }

    @Override
    public int getItemCount() {
        return chips.size();
    }

    public AddressItem createAllCategory() {
        AddressItem allItem = new AddressItem();
        allItem.setId(-1);
        allItem.setName(context.getString(R.string.all));
        return allItem;
    }

    public void setChipSelectionListener(ChipSelectionListener listener) {
        this.listener = listener;
    }

    public interface ChipSelectionListener {

        void onChipSelected(AddressItem addressItem);
    }

    private class ChipViewHolder extends RecyclerView.ViewHolder {

        ViewGroup container;
        TextView label;

        public ChipViewHolder(View itemView) {
            super(itemView);
            container = (ViewGroup) itemView;
            // The label is looked up by the text id from the Play services R class, so both chip
            // layouts must hold a TextView with that id.
            label = (TextView) itemView.findViewById(com.google.android.gms.R.id.text);
        }
    }
}
