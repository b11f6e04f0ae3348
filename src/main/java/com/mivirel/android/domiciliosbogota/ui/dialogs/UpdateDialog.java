/*
 * Shows an app-update prompt in one of several styles, chosen by the "MESSAGE_TYPE" argument. Type
 * 1 is a plain suggestion and type 2 a days-left notice whose form depends on
 * "UPDATE_POPUP_DAYS_LEFT". Type 3 is a final warning without a cancel button, and any other type
 * dismisses at once. Each style sets the container background, default image, text and button
 * visibility, then loadImage may replace the image from the given URL. Cancel dismisses, while
 * update passes "UPDATE_POPUP_URL" to the hosting CheckoutBaseActivity without dismissing.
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
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivirel.android.domiciliosbogota.ui.CheckoutBaseActivity;
import com.mivirel.android.peru.R;
import com.squareup.picasso.Picasso;

public class UpdateDialog extends DialogFragment implements View.OnClickListener{

    View dialogView;
    int messageType = 0;
    int daysLeft = 0;
    String imageUrl;
    String updateUrl;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // Missing keys default to 0 or an empty string, so a bundle without MESSAGE_TYPE takes the
        // dismiss path. imageUrl and updateUrl are then non-null strings for loadImage's isEmpty
        // check.
        messageType = getArguments().getInt("MESSAGE_TYPE", 0);
        daysLeft = getArguments().getInt("UPDATE_POPUP_DAYS_LEFT", 0);
        imageUrl = getArguments().getString("IMAGE_UPDATE_POPUP_URL", "");
        updateUrl = getArguments().getString("UPDATE_POPUP_URL", "");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        getDialog().setCancelable(true);
        dialogView = inflater.inflate(R.layout.fragment_dialog_update_days_left, container);

        switch (messageType){
            case 1:
                showTrivialUpdate();
                break;

            case 2:
                showDaysLeftMessage();
                break;

            case 3:
                showCountdownUpdate();
                break;


            default:
                // After dismiss, the button listeners below are still attached and the view is
                // still returned.
                dismiss();
        }

        dialogView.findViewById(R.id.button_cancel_dialog).setOnClickListener(this);
        dialogView.findViewById(R.id.button_update_dialog).setOnClickListener(this);
        return dialogView;
    }

    /**
     * Zero means the last day, and a negative count means the deadline has passed, so the
     * countdown style is used. A positive count shows the number; for example, 5 gives the
     * days-left layout with "5" and the plural day word.
     */
    private void showDaysLeftMessage(){
        if (daysLeft == 0)
            showLastDayUpdate();
        else if (daysLeft < 0)
            showCountdownUpdate();
        else
            showDaysLeftUpdate();
    }

    private void loadImage(String imageUrl, int defaultImageResource){
        // An empty URL keeps the default image already set by the calling style. Otherwise Picasso
        // shows the default as placeholder and on error, and fit scales the download to the
        // ImageView's measured size.
        if (!imageUrl.isEmpty()) {
            Picasso.with(getActivity())
                    .load(imageUrl)
                    .placeholder(defaultImageResource)
                    .error(defaultImageResource)
                    .fit()
                    .into((ImageView) dialogView.findViewById(R.id.img_update));
        }
    }


    /**
     * Trivial update message.
     */
    private void showTrivialUpdate(){
        // Shows the custom text instead of the days-left layout, with both buttons visible.
        dialogView.findViewById(R.id.img_container).setBackgroundResource(R.drawable.bg_seccions_dialog_trivial_update);
        ((ImageView) dialogView.findViewById(R.id.img_update)).setImageDrawable(getResources().getDrawable(R.drawable.update));
        dialogView.findViewById(R.id.text_custom_message).setVisibility(View.VISIBLE);
        dialogView.findViewById(R.id.layout_text_days_left).setVisibility(View.GONE);
        ((TextView) dialogView.findViewById(R.id.text_custom_message)).setText(getActivity().getResources().getString(R.string.text_popup_content_trivial));
        dialogView.findViewById(R.id.button_update_dialog).setVisibility(View.VISIBLE);
        dialogView.findViewById(R.id.button_cancel_dialog).setVisibility(View.VISIBLE);
        loadImage(imageUrl, R.drawable.update);
    }


    /**
     * Update message with days left to stop being used.
     */
    private void showDaysLeftUpdate(){
        // Shows the composed days-left layout instead of the custom text, with both buttons
        // visible.
        dialogView.findViewById(R.id.img_container).setBackgroundResource(R.drawable.bg_seccions_dialog_top_last_day);
        ((ImageView) dialogView.findViewById(R.id.img_update)).setImageDrawable(getResources().getDrawable(R.drawable.update_dias));
        dialogView.findViewById(R.id.text_custom_message).setVisibility(View.GONE);
        dialogView.findViewById(R.id.layout_text_days_left).setVisibility(View.VISIBLE);

        // A count of exactly 1 uses the singular phrase and day word, giving "1" plus the singular
        // word. Every other positive count uses the plural forms.
        if (daysLeft == 1 ) {
            ((TextView) dialogView.findViewById(R.id.text_part_1_composed)).setText(getResources().getText(R.string.text_you_have_left_singular));
            ((TextView) dialogView.findViewById(R.id.text_days_count)).setText(daysLeft + " " +getActivity().getResources().getString(R.string.text_day));
        }
        else{
            ((TextView) dialogView.findViewById(R.id.text_part_1_composed)).setText(getResources().getText(R.string.text_you_have_left));
            ((TextView) dialogView.findViewById(R.id.text_days_count)).setText(daysLeft + " " +getActivity().getResources().getString(R.string.text_days));
        }
        dialogView.findViewById(R.id.button_update_dialog).setVisibility(View.VISIBLE);
        dialogView.findViewById(R.id.button_cancel_dialog).setVisibility(View.VISIBLE);
        loadImage(imageUrl, R.drawable.update_dias);
    }


    /**
     * Last day to update the application update message.
     */
    private void showLastDayUpdate(){
        // Uses the same background and default image as the days-left style, but shows the
        // last-day text in place of the count.
        dialogView.findViewById(R.id.img_container).setBackgroundResource(R.drawable.bg_seccions_dialog_top_last_day);
        ((ImageView) dialogView.findViewById(R.id.img_update)).setImageDrawable(getResources().getDrawable(R.drawable.update_dias));
        dialogView.findViewById(R.id.text_custom_message).setVisibility(View.VISIBLE);
        dialogView.findViewById(R.id.layout_text_days_left).setVisibility(View.GONE);
        ((TextView) dialogView.findViewById(R.id.text_custom_message)).setText(getActivity().getResources().getString(R.string.text_last_update_app));
        dialogView.findViewById(R.id.button_update_dialog).setVisibility(View.VISIBLE);
        dialogView.findViewById(R.id.button_cancel_dialog).setVisibility(View.VISIBLE);
        loadImage(imageUrl, R.drawable.update_dias);
    }


    /**
     * Message warning that the app will not be used longer.
     */
    private void showCountdownUpdate(){
        dialogView.findViewById(R.id.img_container).setBackgroundResource(R.drawable.bg_seccions_dialog_top_countdown);
        ((ImageView) dialogView.findViewById(R.id.img_update)).setImageDrawable(getResources().getDrawable(R.drawable.ultimo_dia));
        dialogView.findViewById(R.id.text_custom_message).setVisibility(View.VISIBLE);
        dialogView.findViewById(R.id.layout_text_days_left).setVisibility(View.GONE);
        ((TextView) dialogView.findViewById(R.id.text_custom_message)).setText(getActivity().getResources().getString(R.string.text_download_new_app));
        dialogView.findViewById(R.id.button_update_dialog).setVisibility(View.VISIBLE);
        // The countdown style hides cancel and the spacer and aligns the update button to the
        // parent's left edge, so that button stands alone. The other styles never undo this, which
        // works because each created view runs at most one style.
        dialogView.findViewById(R.id.button_cancel_dialog).setVisibility(View.GONE);
        dialogView.findViewById(R.id.space).setVisibility(View.GONE);
        RelativeLayout.LayoutParams updateLayoutParams = (RelativeLayout.LayoutParams) dialogView.findViewById(R.id.button_update_dialog).getLayoutParams();
        updateLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT,RelativeLayout.TRUE);
        dialogView.findViewById(R.id.button_update_dialog).setLayoutParams(updateLayoutParams);
        loadImage(imageUrl, R.drawable.ultimo_dia);
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.button_cancel_dialog:
                dismiss();
                break;

            // Update does not dismiss, so in the countdown style, which has no cancel button, the
            // dialog closes only by back or an outside touch, allowed by setCancelable(true).
            case R.id.button_update_dialog:
                ((CheckoutBaseActivity)getActivity()).openUpdateUrl(view.getId(), updateUrl);
        }
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        super.onCancel(dialogInterface);
    }
}
