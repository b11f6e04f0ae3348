/*
 * Lists addresses from a caller-supplied AddressAdapter and lets the user pick one, confirm
 * another address or cancel. setup must be called before the view is created, because onCreateView
 * reads the adapter and address array that setup stores; none of this comes from the arguments
 * bundle. Picking a row is forwarded to the hosting activity through AddressItemClickListener,
 * while the confirm button calls the stored HomeActivity directly.
 */
package com.mivirel.android.domiciliosbogota.ui.dialogs;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.mivirel.android.domiciliosbogota.adapter.AddressAdapter;
import com.mivirel.android.domiciliosbogota.ui.HomeActivity;
import com.mivirel.android.peru.R;

import org.json.JSONArray;

public class NearbyAddressDialog extends DialogFragment implements View.OnClickListener,AdapterView.OnItemClickListener{

    public SharedPreferences prefs;
    public JSONArray addresses;
    public AddressAdapter addressAdapter;
    public HomeActivity activity;
    View dialogView;

    /**
     * The hosting activity must implement this callback. onItemClick casts getActivity() to it, so
     * a host without it throws ClassCastException.
     */
    public interface AddressItemClickListener{
        public abstract void onAddressItemSelected(AdapterView<?> parent, View view, int position, long id);
    }

    /**
     * The address array comes from the same adapter the list shows, so the title chosen in
     * onCreateView matches the number of rows.
     */
    public void setup(HomeActivity activity , AddressAdapter addressAdapter){
        this.prefs = activity.settingsPreferences;
        this.activity = activity;
        this.addressAdapter = addressAdapter;
        this.addresses = addressAdapter.getAddresses();
    }

   	@Override
   	public void onCreate(Bundle savedInstanceState){
   		super.onCreate(savedInstanceState);

   	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
		getDialog().setCancelable(true);
		dialogView = inflater.inflate(R.layout.fragment_dialog_nearby_address, container);

        TextView title = (TextView)dialogView.findViewById(R.id.title_nearby_address);
        ListView listView = (ListView)dialogView.findViewById(R.id.list_addrress);

        listView.setAdapter(addressAdapter);
        listView.setOnItemClickListener(this);

        // One address uses the single-address title and two or more use the message text. With
        // zero addresses neither branch runs, and the title keeps its text from the layout.
        if(addresses.length() == 1){
            title.setText(getString(R.string.pop_up_address_title));
        }

        if(addresses.length() > 1){
            title.setText(getString(R.string.pop_up_address_msg));
        }



		dialogView.findViewById(R.id.but_confirm_other_address).setOnClickListener(this);
		dialogView.findViewById(R.id.but_cancel_select_address).setOnClickListener(this);

		return dialogView;
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
            // confirmOtherAddress is called before dismiss, while the fragment is still attached.
            case R.id.but_confirm_other_address:
                activity.confirmOtherAddress();
                dismiss();
                break;

            case R.id.but_cancel_select_address:
                dismiss();
                break;
		}
	}


	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
	}

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        AddressItemClickListener callback = (AddressItemClickListener) getActivity();
        callback.onAddressItemSelected(adapterView, view, i, l);
    }
}
