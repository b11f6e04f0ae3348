/*
 * Describes one product of an order for feedback. The constructor sets only id, name and quantity,
 * so price, availability, lock state, notes and the other fields keep Java defaults (0, false,
 * null) until their setters run. The clicks counter starts at 0 and grows only while the product
 * is unlocked.
 */
package com.mivirel.android.domiciliosbogota.models.feedback;

public class Product {
    private long id;
    private int quantity;
    private double price;
    private String name;
    private String image;
    private String category;
    private String code;
    private int clicks;
    private boolean locked;
    private boolean available;
    private String notes;
    private String productJson;

    /**
     * id, name and quantity have no setters here, so they keep the values given at construction.
     */
    public Product(long id, String name, int quantity) {
        this.id = id;
        this.name = name;
        this.quantity = quantity;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public long getId() {
        return id;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public boolean isAvailable() {
        return available;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public String getCategory() {
        return category;
    }

    public int getQuantity() {
        return quantity;
    }

    public int getClicks() {
        return clicks;
    }

    /**
     * Does nothing while the product is locked, which freezes the count at its current value;
     * after unlocking, the count can grow again.
     */
    public void incrementClicks() {
        if(!locked)
            this.clicks++;
    }

    public boolean isLocked() {
        return locked;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public void setProductJson(String productJson) {
        this.productJson = productJson;
    }
}
