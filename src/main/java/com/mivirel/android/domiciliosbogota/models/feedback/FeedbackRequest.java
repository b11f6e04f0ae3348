/*
 * Holds the feedback for one order: the message, the ids of the products the user chose, and the
 * list of products the order contains. Chosen ids are added and removed one at a time. toJson
 * writes the order id, the message, the consecutive number and the chosen ids.
 */
package com.mivirel.android.domiciliosbogota.models.feedback;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackRequest {

    private List<Product> products;
    private List<Long> productIds;
    private long orderId;
    private String title;
    private String message;
    private long consecutive;

    public FeedbackRequest(long orderId, String message) {
        this.orderId = orderId;
        this.message = message;
        this.products = new ArrayList<>();
        this.productIds = new ArrayList<>();
    }

    /**
     * Duplicates are kept, so adding an id twice stores it twice.
     */
    public void addProductId(long productId){
        this.productIds.add(productId);
    }

    /**
     * Removes only the first matching id, and a missing id leaves the list unchanged.
     */
    public void removeProductId(long productId){
        for(int i = 0; i < this.productIds.size(); i++){
            if(productId == this.productIds.get(i)) {
                // i is an int, so this calls remove(int) and drops the entry at that position
                // rather than searching for a Long.
                this.productIds.remove(i);
                break;
            }
        }
    }

    public List<Product> getProducts() {
        return products;
    }

    public void setProducts(List<Product> products) {
        this.products = products;
    }

    public String getMessage() {
        return message;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setConsecutive(long consecutive) {
        this.consecutive = consecutive;
    }

    /**
     * "Products" is an array of {"id": n} objects built from the chosen ids, not from the products
     * list. consecutive is written as 0 if it was never set.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject self = new JSONObject();
        self.put("message", this.message);
        self.put("consecutive", this.consecutive);
        self.put("id", this.orderId);

        JSONArray structProducts = new JSONArray();

        for (Long id : productIds) {
            JSONObject structProduct = new JSONObject();
            structProduct.put("id", id);
            structProducts.put(structProduct);
        }

        self.put("Products", structProducts);

        return self;
    }

    /**
     * Compares by numeric id against the order's products list, not against the chosen ids.
     */
    public boolean containsProduct(long id) {

        for (Product product : this.products) {
            if (product.getId() == id) {
                return true;
            }
        }

        return false;

    }
}
