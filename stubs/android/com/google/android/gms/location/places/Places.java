/*
 * Stand-in for Google Play services Places (no registry here serves it): no place is known here,
 * so an autocomplete query answers with no predictions and a place lookup finds nothing.
 */
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.Collections;

public class Places {
    public static final Api GEO_DATA_API = new Api();

    public static final GeoDataApi GeoDataApi = new GeoDataApi() {
        @Override
        public PendingResult<PlaceBuffer> getPlaceById(GoogleApiClient client, String... placeIds) {
            // 13 is the ERROR status code of Play services: no place is found.
            return new PendingResult<PlaceBuffer>(new PlaceBuffer(new Status(13)));
        }

        @Override
        public PendingResult<AutocompletePredictionBuffer> getAutocompletePredictions(
                GoogleApiClient client, String query, LatLngBounds bounds, AutocompleteFilter filter) {
            return new PendingResult<AutocompletePredictionBuffer>(new AutocompletePredictionBuffer(
                    Status.RESULT_SUCCESS, Collections.<AutocompletePrediction>emptyList()));
        }
    };

    private Places() {
    }
}
