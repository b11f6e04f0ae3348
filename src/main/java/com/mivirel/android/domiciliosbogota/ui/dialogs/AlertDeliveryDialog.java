/*
 * Non-cancelable dialog shown when an address change affects checkout. newInstance packs a
 * redirect type (17, 18 or 19), old and new delivery cost and a restaurant id into the arguments.
 * onCreateView picks the message and button labels from the type. onClick maps each button either
 * to dismiss or to performAction, which calls back into the hosting CheckoutBaseActivity. For type
 * 19 the confirm button runs the action; for 17 and 18 the cancel button does.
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
import android.widget.Button;
import android.widget.TextView;

import com.mivirel.android.domiciliosbogota.ui.CheckoutBaseActivity;
import com.mivirel.android.domiciliosbogota.util.Logger;
import com.mivirel.android.peru.R;

public class AlertDeliveryDialog extends DialogFragment implements OnClickListener {

	View rootView;

	private TextView titleView;
	private TextView messageView;

	private Button confirmButton;
	private Button cancelButton;

	public static AlertDeliveryDialog newInstance(int tipo, String newDeliveryVal, String oldDeliveryVal,String rstId) {

		AlertDeliveryDialog f = new AlertDeliveryDialog();

		Bundle args = new Bundle();
		args.putInt("REDIRECT_TYPE", tipo);
		// The new-cost key is spelled "NEW_DELISVERY_VAL" both here and where onCreateView reads
		// it, so the two must change together.
		args.putString("NEW_DELISVERY_VAL",newDeliveryVal);
		args.putString("OLD_DELIVERY_VAL", oldDeliveryVal);
		args.putString("restaurant_id", rstId);
		f.setArguments(args);

		return f;
	}

	public AlertDeliveryDialog() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		String subtitle = "";
		// Any type other than 17, 18 or 19 leaves the subtitle empty and both label ids at 0.
		int confirmText = 0;
		int cancelText = 0;
		
		Logger.debug("LOG DELIVERY", "bundle: " + getArguments().toString());

		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

		getDialog().getWindow().setBackgroundDrawable(
				new ColorDrawable(Color.TRANSPARENT));
		getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;


		// With cancel disabled, back and outside touches do nothing, so the user must pick one of
		// the two buttons.
		getDialog().setCancelable(false);

		rootView = inflater.inflate(R.layout.fragment_dialog_alert_delivery,
				container);

		titleView = (TextView) rootView.findViewById(R.id.title_alert);
		messageView = (TextView) rootView.findViewById(R.id.text_sure_alert);

		confirmButton = (Button) rootView.findViewById(R.id.but_confirm_alert);
		cancelButton = (Button) rootView.findViewById(R.id.but_cancel_alert);

		switch (getArguments().getInt("REDIRECT_TYPE")) {
		case 17: // address changed, back to restaurant list
			subtitle = getActivity().getResources().getString(R.string.text_redirect_nav_change_address_list);
			confirmText = R.string.text_check_address;
			cancelText = R.string.go_to_restaurant_list;
			break;
		case 18: // address changed, back to restaurant menu
			subtitle = getActivity().getResources().getString(R.string.text_redirect_nav_change_address_restaurant);
			confirmText = R.string.text_check_address;
			cancelText = R.string.go_to_new_menu;
			break;
		case 19: // delivery cost changed with the address
			// The subtitle is built as cost text, old value, connector text and new value, joined
			// by spaces; old "3000" and new "5000" give "<cost text> 3000 <connector> 5000".
			subtitle = getActivity().getResources().getString(R.string.text_redirect_nav_change_delivery_cost) +" "+
					getArguments().getString("OLD_DELIVERY_VAL")+" "+
					getActivity().getResources().getString(R.string.text_redirect_nav_change_delivery_cost_to_connector)+
					" "+getArguments().getString("NEW_DELISVERY_VAL");
			confirmText = R.string.text_continue;
			cancelText = R.string.text_check_address;
			break;
		}
		
		
		titleView.setText(R.string.text_redirect_nav_change_title);
		messageView.setText(subtitle);

		confirmButton.setText(confirmText);
		cancelButton.setText(cancelText);

		confirmButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);

		// The shared layout's third button has no role in this dialog.
		rootView.findViewById(R.id.but_neutral_alert).setVisibility(View.GONE);
		
		return rootView;
	}

	@Override
	public void onCancel(DialogInterface dialog) {

		super.onCancel(dialog);
	}

	@Override
	public void onClick(View view) {

		// For type 19, confirm continues the change and cancel only closes. For 17 and 18 the
		// roles flip: confirm (check address) closes, and cancel navigates away.
		if(getArguments().getInt("REDIRECT_TYPE")==19){
			switch(view.getId()){
			case R.id.but_confirm_alert:
				performAction();
				break;
			case R.id.but_cancel_alert:
				dismiss();
				break;
			}
		}
		else{
			switch (view.getId()) {
			case R.id.but_confirm_alert:
				dismiss();
				break;
			case R.id.but_cancel_alert:
				performAction();
				break;
			}
		}

	}

	private void performAction() {

		// The host must be a CheckoutBaseActivity; type 18 also passes the "restaurant_id"
		// argument so the activity can open that menu.
		switch (getArguments().getInt("REDIRECT_TYPE")) {
		case 17:{
			((CheckoutBaseActivity) getActivity()).redirectToList();
			break;
		}
		case 18:{
			((CheckoutBaseActivity) getActivity()).redirectToRestaurant(getArguments().getString("restaurant_id"));
			break;
		}	
		case 19:{
			((CheckoutBaseActivity) getActivity()).continueAddressChange();
			break;
		}
		}

	}

}
