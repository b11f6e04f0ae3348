/*
 * Shows an alert telling the user the product limit was reached, with a single accept button. The
 * message is built once in onCreate from the "restringir" argument, and the positive button only
 * dismisses.
 */
package com.mivirel.android.domiciliosbogota.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.mivirel.android.peru.R;

public class MaxProductReachDialog extends DialogFragment implements DialogInterface.OnClickListener{
	
	String message = "";

   	@Override
   	public void onCreate(Bundle savedInstanceState){
   		super.onCreate(savedInstanceState);
   		String restringir = getArguments().getString("restringir");
		message = getString(R.string.text_max_product_reach_1)+" "+restringir;
		
		
		// restringir must be a decimal integer string, or parseInt throws NumberFormatException. A
		// limit of 1 appends text_max_product_reach_3 and any other value appends
		// text_max_product_reach_2. For example, "3" gives text_1, " 3 ", then text_2.
		if(Integer.parseInt(restringir) == 1){
			message = message + " "+ getString(R.string.text_max_product_reach_3);
		}else{
			message = message + " "+ getString(R.string.text_max_product_reach_2);
		}
		
   	}
   	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
		.setTitle(R.string.text_popup_max_reach)
		.setMessage(message)
		.setPositiveButton(R.string.text_popup_accept, this)
		.create();
	}
	@Override
	public void onCancel(DialogInterface dialogInterface) {
		super.onCancel(dialogInterface);
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch(which){
			case Dialog.BUTTON_POSITIVE: 
				dialog.dismiss();
				break;

			default: break;
		}
	}

}
