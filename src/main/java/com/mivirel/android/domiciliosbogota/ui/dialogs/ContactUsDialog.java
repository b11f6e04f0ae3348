/*
 * A contact-options dialog for an order screen. onCreate copies the order's contact data from the
 * arguments bundle, and onCreateView removes the rows that don't apply and styles the remaining
 * ones as one rounded group. onClick then passes the tapped row's id and its matching contact
 * values to the hosting OrderDetailActivity. Arguments must be set before the fragment is created,
 * because onCreate reads them without checks. The host must be an OrderDetailActivity, or the
 * casts in onClick throw ClassCastException.
 */
package com.mivirel.android.domiciliosbogota.ui.dialogs;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;

import com.mivirel.android.domiciliosbogota.ui.OrderDetailActivity;
import com.mivirel.android.peru.R;

public class ContactUsDialog extends DialogFragment implements View.OnClickListener{

    View rootView;
    String restaurantPhones = "";
    String chatContact = "";
    String orderId = "";
    boolean showCallRestaurant = false;
    boolean chatEnabled = false;
    String orderNumber = "";
    String inboundPhone="";
    String inboundEmail ="";

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        restaurantPhones = getArguments().getString("establecimiento_telefonos");
        chatContact = getArguments().getString("contactar_chat");
        orderId = getArguments().getString("pedido_id");
        // chatEnabled is true only when the "contactar_chat" value equals "1", ignoring case. The
        // same raw string is also kept in chatContact and passed on when the chat row is tapped.
        chatEnabled = getArguments().getString("contactar_chat").equalsIgnoreCase("1");
        // The call-restaurant row is offered only when the value stored under the key "1" is
        // itself "1".
        showCallRestaurant = getArguments().getString("1").equalsIgnoreCase("1");
        orderNumber = getArguments().getString("numero_orden");
        inboundPhone = getArguments().getString("telefono_inbound");
        inboundEmail = getArguments().getString("correo_inbound");
     }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        getDialog().setCancelable(true);
        rootView = inflater.inflate(R.layout.fragment_dialog_contact_us, container);
        LinearLayout secionContactUs = (LinearLayout) rootView.findViewById(R.id.contact_us_seccion);

        // On tablets the call-restaurant row is removed even when showCallRestaurant is set, so
        // that row can appear only on phones.
        boolean isTablet = getResources().getBoolean(R.bool.isTablet);
        if(showCallRestaurant && !isTablet ) {
            rootView.findViewById(R.id.layout_call_restaurant).setOnClickListener(this);
        }else{
            secionContactUs.removeView(rootView.findViewById(R.id.layout_call_restaurant));
        }

        View callCenterMail = rootView.findViewById(R.id.layout_call_center_mail);

        // Chat and the call-center mail row exclude each other: enabling chat removes the mail
        // row, and disabling it removes the chat row.
        if(chatEnabled) {
            rootView.findViewById(R.id.layout_chat).setOnClickListener(this);
            secionContactUs.removeView(callCenterMail);
        }else{
            secionContactUs.removeView(rootView.findViewById(R.id.layout_chat));
        }
        callCenterMail.setOnClickListener(this);


        // The delivery-service call row is removed in every case, before the remaining rows are
        // counted for styling.
        secionContactUs.removeView(rootView.findViewById(R.id.layout_call_domicilos));

        // Round the first and last remaining items, or the only one
        int childCount = secionContactUs.getChildCount();
        // Example: with chat disabled and the call-restaurant row hidden, only the mail row
        // remains, so childCount is 1 and it gets the single rounded background.
        if (childCount == 1){
            secionContactUs.getChildAt(0).setBackgroundResource(R.drawable.bg_item_extra_single);
        }else {
            // Example: with three rows left, index 0 gets the top background, 1 the middle and 2
            // the bottom. With two rows, only top and bottom are used. With zero rows the loop
            // does nothing.
            for(int id = 0; id < childCount; id++){
                if(id == (childCount - 1)) secionContactUs.getChildAt(id).setBackgroundResource(R.drawable.bg_item_extra_bottom);
                else if(id == 0) secionContactUs.getChildAt(id).setBackgroundResource(R.drawable.bg_item_extra_top);
                else secionContactUs.getChildAt(id).setBackgroundResource(R.drawable.bg_item_extra_middle);
            }
        }

        return rootView;
    }

    @Override
    public void onClick(View view) {
        // Each row passes its view id and one contact string to onContactOptionSelected. The third
        // argument is empty for every row except the mail row, which sends the order number with
        // the inbound email.
        switch(view.getId()){
            case R.id.layout_call_restaurant:
                ((OrderDetailActivity)getActivity()).onContactOptionSelected(view.getId(), restaurantPhones, "");
                break;

            case R.id.layout_chat:
                ((OrderDetailActivity)getActivity()).onContactOptionSelected(view.getId(), chatContact, "");
                break;
            case R.id.layout_call_center_mail:
                ((OrderDetailActivity)getActivity()).onContactOptionSelected(view.getId(), orderNumber, inboundEmail);
                break;

            case R.id.layout_call_domicilos:
                ((OrderDetailActivity)getActivity()).onContactOptionSelected(view.getId(), inboundPhone, "");
                break;
        }
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        super.onCancel(dialogInterface);
    }
}
