/*
 * Groups feedback requests, one per order, and routes a product id to the request whose order
 * contains that product. toJson serializes every request, in list order, into a JSON array. The
 * ready flag is only stored and returned here.
 */
package com.mivirel.android.domiciliosbogota.models.feedback;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class FeedbackRequestList {
    private List<FeedbackRequest> requests;
    private boolean ready;

    public FeedbackRequestList() {
        requests = new ArrayList<>();
        ready = false;
    }

    public JSONArray toJson() throws JSONException {

        JSONArray details = new JSONArray();

        for(FeedbackRequest request : requests) {
            details.put(request.toJson());
        }

        return details;
    }

    public boolean isReady() {
        return ready;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    /**
     * Keeps the given list itself, so later changes made through either reference are shared.
     */
    public void setRequests(List<FeedbackRequest> requests){
        this.requests = requests;
    }

    public List<FeedbackRequest> getRequests() {
        return requests;
    }

    public int size(){
        return this.requests.size();
    }

    /**
     * Adds the id to the first request whose products include it, and ignores an id found in no
     * request. removeProductId uses the same lookup.
     */
    public void addProductId(long id){
        FeedbackRequest request = findRequest(id);
        if(request != null)
            request.addProductId(id);
    }

    public void removeProductId(long id){
        FeedbackRequest request = findRequest(id);
        if(request != null)
            request.removeProductId(id);
    }

    /**
     * Returns the first match in list order, or null when no request contains the id.
     */
    private FeedbackRequest findRequest(long id) {
        for(FeedbackRequest request : this.requests){
            if(request.containsProduct(id)){
                return request;
            }
        }

        return null;
    }
}
