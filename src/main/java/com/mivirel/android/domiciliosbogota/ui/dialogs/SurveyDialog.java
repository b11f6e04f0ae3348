/*
 * Asks a single-choice survey question and reports the answer to PostOrderActivity. setSurveyData
 * must be called before the view is created. onCreateView builds one radio button per entry of the
 * "data" array, checks the first one, and dismisses the dialog if building fails. The confirm
 * button sets confirmed and dismisses; onDismiss then sends the chosen option's id, or "-1" for
 * any other way of closing.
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
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.mivirel.android.domiciliosbogota.ui.PostOrderActivity;
import com.mivirel.android.domiciliosbogota.util.Logger;
import com.mivirel.android.peru.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SurveyDialog extends DialogFragment implements View.OnClickListener{

    /**
     * Expected to hold a "data" array of objects, each with a "value" label and an "id".
     */
    private JSONObject surveyData;
    /**
     * Set only by the confirm button and read when the dialog is dismissed.
     */
    private boolean confirmed = false;
    private View dialogView;

    public void setSurveyData(JSONObject surveyData) {
        this.surveyData = surveyData;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        getDialog().setCancelable(true);
        dialogView = inflater.inflate(R.layout.dialog_where_you_know_us, container);
        // Any exception while building the options dismisses the dialog. The title and button
        // setup below still run on the inflated view.
        try {
            populateOptions();
        } catch (JSONException e) {
            dismiss();
            e.printStackTrace();
        } catch(Exception e){
            dismiss();
            e.printStackTrace();
        }
        String title = getString(R.string.text_survey_title) + " "+getString(R.string.app_name);

        ((TextView) dialogView.findViewById(R.id.rb_title_alert)).setText(title);
        ((Button)dialogView.findViewById(R.id.rb_but_confirm_alert)).setOnClickListener(this);
        return dialogView;
    }

    private void populateOptions() throws JSONException {
        // getJSONArray and getString throw JSONException when "data" or a "value" is missing. A
        // null surveyData throws NullPointerException. onCreateView catches both.
        JSONArray optionsArray = surveyData.getJSONArray("data");

        // With an empty array no button is added, so getChildAt(0) returns null and the setChecked
        // call throws, which onCreateView's general catch turns into a dismiss.
        int arrayLenght = optionsArray.length();

        for(int id = 0; id < arrayLenght; id++ ){
            RadioButton optionItem = new RadioButton(getActivity());
            // The whole option object is stored as the tag, so sendResult can read its "id" later
            // from the checked button alone.
            optionItem.setTag(optionsArray.getJSONObject(id));
            optionItem.setText(optionsArray.getJSONObject(id).getString("value"));
            ((RadioGroup)dialogView.findViewById(R.id.radio_options)).addView(optionItem);
        }

        ((RadioButton)(((RadioGroup)dialogView.findViewById(R.id.radio_options)).getChildAt(0))).setChecked(true);
    }

    /**
     * Every dismissal reports a result, including back and outside touches. Only a confirm sends
     * the chosen id; anything else sends "-1". super.onDismiss removes the fragment, so a closed
     * survey is not rebuilt when the activity is recreated.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        // sendResult runs after super.onDismiss. Any exception from it, such as a host that isn't
        // a PostOrderActivity, is printed and swallowed, so the dismissal still completes.
        super.onDismiss(dialog);
        try{
            sendResult(confirmed);
            Logger.debug("LOG DELIVERY", "on dismiss DialogInterface");
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    private void sendResult(boolean confirmed){
        // populateOptions pre-checks the first option, so a checked id exists whenever the options
        // were built. radioButton is used only in the confirmed branch.
        int checkedRadioButtonId = ((RadioGroup)dialogView.findViewById(R.id.radio_options)).getCheckedRadioButtonId();
        RadioButton radioButton = (RadioButton)((RadioGroup)dialogView.findViewById(R.id.radio_options)).findViewById(checkedRadioButtonId);



        // Example: with options [{"id":"4","value":"Radio"}] confirmed, answerSurvey receives "4".
        // An option without "id" sends "", and an unconfirmed close sends "-1".
        if(confirmed){
            ((PostOrderActivity) getActivity()).answerSurvey((((JSONObject)radioButton.getTag()).optString("id","")));
        }else{
            ((PostOrderActivity) getActivity()).answerSurvey("-1");
        }

    }

    @Override
    public void onClick(View v) {
        Logger.debug("LOG DELIVERY","button");
        switch(v.getId()){
            case R.id.rb_but_confirm_alert:
                // confirmed must be set before dismiss, because dismissing triggers onDismiss,
                // which reads it.
                confirmed = true;
                dismiss();
                break;

            default:break;
        }

    }
}
