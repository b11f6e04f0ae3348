/*
 * Confirmation dialog for deleting a saved card. The alias, brand and id come from the arguments
 * "alias", "marca" and "id". The brand picks a logo, with a generic card icon as the default.
 * Confirming asks the hosting CheckoutRegisterActivity to delete the card by id and alias and then
 * dismisses; cancelling, back or an outside touch only closes.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.mivirel.android.domiciliosbogota.ui.CheckoutRegisterActivity;
import com.mivirel.android.peru.R;

public class RemoveCardDialog extends DialogFragment implements OnClickListener {

	View rootView;
	
	String cardId, cardAlias, cardBrand;
	String brandName;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		cardAlias = getArguments().getString("alias");
		cardBrand = getArguments().getString("marca");
		cardId  = getArguments().getString("id");
		// brandName and cardBrand both read "marca"; only brandName is used to choose the logo.
		brandName = getArguments().getString("marca");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;


		getDialog().setCancelable(true);
		
		rootView = inflater.inflate(R.layout.fragment_dialog_remove_card, container);
		
		rootView.findViewById(R.id.but_confirm_delete).setOnClickListener(this); 
		rootView.findViewById(R.id.but_cancel_delete).setOnClickListener(this); 
		
		//SET IMAGE CARD
    	int imageResourceId = R.drawable.tarjeta_icon;

    	// compareToIgnoreCase returning 0 means a case-insensitive match, so "visa" and "Visa"
    	// both give the Visa logo. Any other brand keeps the generic icon. The "marca" argument
    	// must be present, since the call is made on it.
    	if(brandName.compareToIgnoreCase("VISA") == 0)
    		imageResourceId = R.drawable.visa;
    	else if(brandName.compareToIgnoreCase("MASTERCARD") == 0)
    		imageResourceId = R.drawable.mastercard;
    	else if(brandName.compareToIgnoreCase("DINERS") == 0)
    		imageResourceId = R.drawable.diners;
    	else if(brandName.compareToIgnoreCase("AMEX") == 0)
    		imageResourceId = R.drawable.american;

		((TextView) rootView.findViewById(R.id.lab_card_alias)).setText(cardAlias);
		((ImageView) rootView.findViewById(R.id.img_card_logo)).setImageResource(imageResourceId);

		return rootView;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.but_confirm_delete:
			((CheckoutRegisterActivity) getActivity()).deleteCard(cardId, cardAlias);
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
