/*
 * Keeps a cart's items with at most one selected at a time, plus a two-entry history of recent
 * selections. selectItem writes that history, and getCurrentItem reads it. The cart, its items and
 * the history are all Serializable.
 */
package com.mivirel.android.domiciliosbogota.supercategory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Cart implements Serializable {
    private List<CartItem> items = new ArrayList<>();
    private RecentSelections history = new RecentSelections(2);

    /**
     * Items are unique by id: a second item with an existing id is ignored, and the first one is
     * kept.
     */
    public void addItem(CartItem item) {

        for (CartItem cartItem : items) {
            if (cartItem.getItemId() == item.getItemId()) {
                return;
            }
        }

        items.add(item);
    }

    /**
     * Returns false and changes nothing when index is already selected. Otherwise every item is
     * cleared, the index is recorded and the item is marked. Selecting index 0 starts a fresh
     * history, so selecting 3, then 0, then 5 leaves only 5 recorded. index must be within the
     * list, or get throws.
     */
    public boolean selectItem(int index) {
        boolean changeHappen = false;
        if (items != null && getSelectedIndex() != index) {

            for (CartItem item : items) {
                item.setSelected(false);
            }

            history.push(index);

            items.get(index).setSelected(true);
            changeHappen = true;

            if(index == 0)
                history = new RecentSelections(2);


        }
        return changeHappen;
    }

    public void clearSelection() {
        for (CartItem item : items) {
            item.setSelected(false);
        }
    }

    public int getSelectedIndex() {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSelected()) {
                return i;
            }
        }

        return -1;
    }

    public CartItem getItem(int index) {
        return items != null && index < items.size() ? items.get(index) : null;
    }

    public CartItem getSelectedItem() {
        if (items != null) {
            for (CartItem item : items) {
                if (item.isSelected()) {
                    return item;
                }
            }
        }
        return null;
    }

    public List<CartItem> getItems() {
        return items;
    }

    /**
     * peek reads the oldest recorded index. After selecting 3 and then 5, the history is [3, 5]
     * and this returns item 3. With no history it returns item 0, which must exist.
     */
    public CartItem getCurrentItem() {
        return history.peek() != null ? this.items.get(history.peek()) : this.items.get(0);
    }

    public int countEnabledItems() {
        int count = 0;
        for(CartItem item : items) {
            if(item.isEnabled())
                count++;
        }
        return count;
    }

    /**
     * Drops only the newest recorded index, so a history of [3, 5] becomes [3].
     */
    public void clearHistory(){
        history.popLast();
    }

    /**
     * Returns the index of the first item whose price holds the marker DETALLE_PRODUCTO, or -1
     * when none does.
     */
    public int findProductDetailIndex(){
        if(items != null){
            for(int i = 0; i < items.size(); i++){
                if(items.get(i).getPrice().equals("DETALLE_PRODUCTO")){
                    return i;
                }
            }
        }

        return -1;
    }
}
