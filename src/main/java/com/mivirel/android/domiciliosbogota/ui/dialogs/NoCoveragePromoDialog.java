/*
 * Explains why a deep-linked or pushed restaurant or promotion can't be ordered right now, and
 * offers next steps. onCreate reads the flags and texts from the arguments, and onCreateView picks
 * the title and the visible button rows from three cases. On any click, the host's
 * layout_deeplink_or_push view is shown first; the handled buttons then call
 * DeepLinkOrPushResultActivity and dismiss. The host must be that activity, or the casts throw.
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
import android.widget.Button;
import android.widget.TextView;

import com.mivirel.android.domiciliosbogota.ui.DeepLinkOrPushResultActivity;
import com.mivirel.android.domiciliosbogota.util.Logger;
import com.mivirel.android.peru.R;

public class NoCoveragePromoDialog extends DialogFragment implements View.OnClickListener{

    View dialogView;
    boolean fromPromo;
    boolean isClosed;
    String deepLinkOpensIn = "";
    String message = "";

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        fromPromo = getArguments().getBoolean("FROM_PROMO", false);
        isClosed = getArguments().getBoolean("KEY_IS_CLOSED", false);
        // "abre_en" holds the opening-time text appended after the closed-restaurant prefix. A
        // null or empty value falls back to the message.
        deepLinkOpensIn = getArguments().getString("abre_en");

        // message must not be null, because the non-promo branches in onCreateView call isEmpty on
        // it.
        message = getArguments().getString("msg");

        Logger.debug("LOG DELIVERY", "deep link msg "+ message);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        getDialog().setCancelable(true);
        dialogView = inflater.inflate(R.layout.fragment_dialog_no_coverage_promo_restaurant, container);
        dialogView.findViewById(R.id.but_other_promotions).setOnClickListener(this);
        dialogView.findViewById(R.id.but_change_address).setOnClickListener(this);
        dialogView.findViewById(R.id.but_accept).setOnClickListener(this);

        // With fromPromo set, the promo text is used and the accept row hidden. Otherwise a closed
        // restaurant shows its opening time or the given message, with the button row hidden. One
        // that doesn't deliver there shows the message and hides the accept row.
        if (fromPromo){
            ((TextView) dialogView.findViewById(R.id.title_no_coverage)).setText(getResources().getText(R.string.text_this_promo_no_coverage));
            ((Button) dialogView.findViewById(R.id.but_change_address)).setText(getResources().getText(R.string.text_continue));
            dialogView.findViewById(R.id.layout_accept_dialog).setVisibility(View.GONE);
        }else{
            if(isClosed) {
                // Example: a closed restaurant with abre_en "8:00" gets the open-in text, a space,
                // and "8:00" as its title.
                if(deepLinkOpensIn != null && !deepLinkOpensIn.isEmpty()){
                    ((TextView) dialogView.findViewById(R.id.title_no_coverage)).setText(getResources().getText(R.string.text_this_restaurant_open_in_dialog)+" "+deepLinkOpensIn);
                }else {

                    // An empty message is replaced by the generic not-available text before it is
                    // shown.
                    if(message.isEmpty()) {
                        message = getResources().getString(R.string.text_this_restaurant_no_avaliable);
                    }

                    ((TextView) dialogView.findViewById(R.id.title_no_coverage)).setText(message);
                }
                // In the closed case, layout_buttons is hidden and layout_accept_dialog keeps its
                // inflated visibility, which is the reverse of the other two cases.
                dialogView.findViewById(R.id.layout_buttons).setVisibility(View.GONE);
            }else{
                // A restaurant that doesn't deliver to the address falls back to the no-coverage
                // text when no message was given.
                if(message.isEmpty()) {
                    message = getResources().getString(R.string.text_this_restaurant_no_coverage);
                }

                ((TextView) dialogView.findViewById(R.id.title_no_coverage)).setText(message);
                dialogView.findViewById(R.id.layout_accept_dialog).setVisibility(View.GONE);
            }
        }
        return dialogView;
    }

    @Override
    public void onClick(View view) {
        // This runs before the switch, so the host view becomes visible for every click, including
        // ids the switch doesn't handle.
        getActivity().findViewById(R.id.layout_deeplink_or_push).setVisibility(View.VISIBLE);
        switch (view.getId()){
            case R.id.but_change_address:
                ((DeepLinkOrPushResultActivity) getActivity()).changeAddress();
                dismiss();
                break;
            case R.id.but_other_promotions:
                ((DeepLinkOrPushResultActivity) getActivity()).openRestaurantsList(fromPromo);
                dismiss();
                break;
            case R.id.but_accept:
                ((DeepLinkOrPushResultActivity) getActivity()).returnToSplash();
                dismiss();
                break;
        }
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        super.onCancel(dialogInterface);
    }
}
