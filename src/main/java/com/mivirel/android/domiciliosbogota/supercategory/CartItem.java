/*
 * Holds one cart entry: its display text, image and price, plus the selected and enabled flags
 * that Cart reads and sets. The price is kept as text, and Cart checks it for a marker value.
 */
package com.mivirel.android.domiciliosbogota.supercategory;

import java.io.Serializable;

public class CartItem implements Serializable {

    private int itemId;
    private String name;
    private String description;
    private String image;
    private String price;
    private String note;
    private String subtitle;
    private String label;
    private boolean selected;
    private boolean enabled;
    private int quantity;

    /**
     * New items start enabled and unselected, and note, subtitle and label stay null until set.
     */
    public CartItem(int itemId, String name, String description, String image, String price, int quantity) {
        this.itemId = itemId;
        this.name = name;
        this.description = description;
        this.image = image;
        this.price = price;
        this.enabled = true;
        this.quantity = quantity;
    }

    public int getItemId() {
        return itemId;
    }

    /**
     * Cart checks ids for duplicates only when an item is added, so a later change made here is
     * not checked.
     */
    public void setItemId(int itemId) {
        this.itemId = itemId;
    }

    public String getName() {
        return name;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getImage() {
        return image;
    }

    public String getPrice() {
        return price;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
