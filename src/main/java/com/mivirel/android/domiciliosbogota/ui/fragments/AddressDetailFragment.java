/*
 * Shows one saved address as a plain text view with its name on the first line and the address
 * text below it. newInstance stores the address JSON as a string, and onCreateView parses it back.
 */
package com.mivirel.android.domiciliosbogota.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivirel.android.domiciliosbogota.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A page of the saved-address pager: the address's name and text. The arguments keep the address
 * JSON and the pager's selected index.
 */
public class AddressDetailFragment extends Fragment {

    private static final String ARG_ADDRESS = "address";
    private static final String ARG_SELECTED_INDEX = "selected_index";

    public static AddressDetailFragment newInstance(JSONObject address, int selectedIndex) {
        AddressDetailFragment fragment = new AddressDetailFragment();
        Bundle args = new Bundle();
        // A Bundle cannot hold a JSONObject, so the address travels as its JSON text.
        args.putString(ARG_ADDRESS, address.toString());
        args.putInt(ARG_SELECTED_INDEX, selectedIndex);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Built in code, with no layout file.
        TextView text = new TextView(getActivity());
        try {
            JSONObject address = new JSONObject(getArguments().getString(ARG_ADDRESS));
            text.setText(address.optString("nombre") + "\n" + address.optString("direccion"));
        } catch (JSONException e) {
            // Unparseable arguments are logged, and the page stays as an empty text view.
            Logger.errorWithThrowable("AddressDetailFragment", "bad address", e);
        }
        return text;
    }
}
