/*
 * Supplies place suggestions to an autocomplete view by querying the Places autocomplete service
 * as the user types. The Filter from getFilter calls queryPredictions off the UI thread; it blocks
 * on the pending result and copies each prediction's place id and full text into a PlaceSuggestion
 * before releasing the buffer. publishResults then swaps in the new list, and getCount and getItem
 * read that list instead of the ArrayAdapter's own storage. The GoogleApiClient must be connected
 * when a query runs; otherwise nothing is fetched.
 */
package com.mivirel.android.domiciliosbogota.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.Toast;

import com.mivirel.android.domiciliosbogota.util.Logger;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.AutocompletePredictionBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

/**
 * Adapter that handles Autocomplete requests from the Places Geo Data API.
 * Results are returned as PlaceSuggestion objects holding the place id and the full text
 * of each prediction.
 * <p>
 * Note that this adapter requires a connected GoogleApiClient.
 */
public class PlaceAutocompleteData extends ArrayAdapter implements Filterable {
    private GoogleApiClient apiClient;
    private LatLngBounds bounds;
    private AutocompleteFilter filter;
    /**
     * Suggestions currently shown; publishResults replaces the list as a whole and never edits it
     * in place.
     */
    private ArrayList<PlaceSuggestion> predictions = new ArrayList<>();

    /**
     * Overridden so the default simple_list_item_1 rows display PlaceSuggestion.toString, the full
     * text, taken from this list.
     */
    public Object getItem(int position) {
        return getPrediction(position);
    }

    public int getCount() {
        return predictions.size();
    }

    public PlaceSuggestion getPrediction(int position) {
        return predictions.get(position);
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence textBuffer) {
                FilterResults results = new FilterResults();
                // A null constraint returns empty results with a count of 0.
                if (textBuffer != null) {
                    // The list goes to publishResults, which replaces the shared list on the UI
                    // thread. It is null when the query fails or the client is disconnected.
                    ArrayList<PlaceSuggestion> predictions = queryPredictions(textBuffer);
                    if (predictions != null) {
                        results.values = predictions;
                        results.count = predictions.size();
                    }
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults results) {
                // Only a non-empty result replaces the list; an empty or failed query invalidates
                // the data set and keeps the previous list.
                if (results != null && results.count > 0) {
                    predictions = (ArrayList<PlaceSuggestion>) results.values;
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };
    }

    private ArrayList<PlaceSuggestion> queryPredictions(CharSequence buffer) {
        ArrayList<PlaceSuggestion> predictions = null;
        if (this.apiClient.isConnected()) {
            Logger.info("PlaceAutocompleteAdapter",
                    "Starting autocomplete query for: " + buffer);
            PendingResult<AutocompletePredictionBuffer> predictionBufferPendingResult =
                    Places.GeoDataApi.getAutocompletePredictions(apiClient, buffer.toString(),
                            bounds, filter);
            // Blocks the filtering thread for up to 60 seconds while it waits for the predictions.
            AutocompletePredictionBuffer predictionBuffer = predictionBufferPendingResult.await(60, TimeUnit.SECONDS);

            Status status = predictionBuffer.getStatus();

            // On failure the buffer is released and null is returned, so publishResults sees no
            // results.
            if (!status.isSuccess()) {
                Toast.makeText(getContext(), "Error contacting API: " + status.toString(),
                        Toast.LENGTH_SHORT).show();

                Logger.error("PlaceAutocompleteAdapter",
                        "Error getting autocomplete prediction API call: " + status.toString());

                predictionBuffer.release();
                return null;
            }

            Logger.info("PlaceAutocompleteAdapter",
                    "Query completed. Received " + predictionBuffer.getCount() + " predictions.");
            Iterator<AutocompletePrediction> iterator = predictionBuffer.iterator();
            // Each place id and text is copied into a PlaceSuggestion because the buffer is
            // released right after the loop.
            predictions = new ArrayList<>(predictionBuffer.getCount());
            while (iterator.hasNext()) {
                AutocompletePrediction prediction = iterator.next();
                // getFullText(null) returns the text without any style spans.
                predictions.add(new PlaceSuggestion(prediction.getPlaceId(),
                        prediction.getFullText(null)));
            }
            predictionBuffer.release();

        } else {
            Logger.error("PlaceAutocompleteAdapter",
                    "Google API client is not connected for autocomplete query.");
        }
        return predictions;
    }

    /**
     * simple_list_item_1 is the row layout the base ArrayAdapter inflates; bounds and filter are
     * passed unchanged to every query.
     */
    protected PlaceAutocompleteData(Context context, GoogleApiClient apiClient, LatLngBounds bounds,
                                    AutocompleteFilter filter) {
        super(context, android.R.layout.simple_list_item_1);
        this.apiClient = apiClient;
        this.bounds = bounds;
        this.filter = filter;
    }

    /**
     * Plain holder for one prediction; toString gives the text the list row displays.
     */
    public class PlaceSuggestion {
        public CharSequence placeId;
        public CharSequence fullText;

        PlaceSuggestion(CharSequence placeId, CharSequence fullText) {
            this.placeId = placeId;
            this.fullText = fullText;
        }

        @Override
        public String toString() {
            return fullText.toString();
        }
    }

}
