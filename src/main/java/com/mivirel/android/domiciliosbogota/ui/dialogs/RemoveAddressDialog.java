/*
 * Confirmation dialog for deleting a saved address. The name, address text and id come from the
 * arguments "nombre", "direccion" and "id". Confirming asks the hosting HomeActivity to remove the
 * address with that id and then dismisses; cancelling only dismisses.
 */
package com.mivirel.android.domiciliosbogota.ui.dialogs;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.mivirel.android.domiciliosbogota.ui.HomeActivity;
import com.mivirel.android.peru.R;

public class RemoveAddressDialog extends DialogFragment implements OnClickListener {

	View rootView;
	
	String addressId,addressName,address;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The arguments must be set before the dialog is created; they are read once here and kept
		// in fields for the view and the click.
		addressName = getArguments().getString("nombre");
		address  = getArguments().getString("direccion");
		addressId = getArguments().getString("id");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;


		// Back or an outside touch closes the dialog without removing anything.
		getDialog().setCancelable(true);
		
		rootView = inflater.inflate(R.layout.fragment_dialog_remove_address, container);
		
		rootView.findViewById(R.id.but_confirm_delete).setOnClickListener(this); 
		rootView.findViewById(R.id.but_cancel_delete).setOnClickListener(this); 
		
		((TextView) rootView.findViewById(R.id.lab_address_name)).setText(addressName);
		((TextView) rootView.findViewById(R.id.lab_address)).setText(address);
		
		return rootView;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.but_confirm_delete:
			((HomeActivity)getActivity()).removeSavedAddress(addressId);
			dismiss();
			break;
		case R.id.but_cancel_delete:
			dismiss();
			break;
		}

	}
	
	@Override
	 public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
	 }
}
