/*
 * Month-and-year picker for a card expiry field. It shows a DatePicker with its day column hidden,
 * and on confirm writes the picked month as "MM/yyyy" into a target EditText. setTargetView gives
 * the target view and also stores the field's "name" from its JSONObject tag in the arguments. If
 * the view reference is gone (onDetach clears it), confirm finds the field again through
 * BaseFormActivity.findTaggedEditText. The picked year and month go into instance state and are
 * restored into the picker.
 */
package com.mivirel.android.domiciliosbogota.ui.dialogs;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;

import com.mivirel.android.domiciliosbogota.BaseFormActivity;
import com.mivirel.android.peru.R;

import org.json.JSONObject;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Date;

public class CardExpiryPickerDialog extends DialogFragment implements OnClickListener {

    View rootView;

    private Button confirmButton;
    private Button cancelButton;

    private DatePicker datePicker;

    /**
     * The EditText that receives the formatted expiry. It is null after detach, in which case
     * onClick looks it up again by name.
     */
    View targetView;

    public void setTargetView(View tv) {
        targetView = tv;
        // The field's name goes in the arguments, so a dialog rebuilt from state (rotation,
        // process death) can find the same field of the rebuilt form on confirm.
        Bundle arguments = new Bundle();
        // The view's tag must be a JSONObject; optString gives an empty name when the tag has no
        // "name" key.
        arguments.putString("TARGET_NAME", ((JSONObject) tv.getTag()).optString("name"));
        setArguments(arguments);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        targetView = null;
    }

    public CardExpiryPickerDialog() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        getDialog().getWindow().setBackgroundDrawable(
                new ColorDrawable(Color.TRANSPARENT));
        getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;

        getDialog().setCancelable(true);

        rootView = inflater.inflate(R.layout.fragment_dialog_alert_date_picker_delivery, container);

        confirmButton = (Button) rootView.findViewById(R.id.but_confirm_alert);
        cancelButton = (Button) rootView.findViewById(R.id.but_cancel_alert);
        datePicker = (DatePicker) rootView.findViewById(R.id.date_picker_cc);
        if (savedInstanceState != null) {
            // The day is fixed at 1 because only month and year matter, and day 1 exists in every
            // month, so no invalid day can result.
            datePicker.updateDate(savedInstanceState.getInt("year"), savedInstanceState.getInt("month"), 1);
        }

        // From API 21 the picker's inner spinners are found by the platform's "day", "month" and
        // "year" ids. An id of 0 means the platform has no such id, and a missing view is skipped,
        // so in those cases the picker is left as it is.
        if (Build.VERSION.SDK_INT >= 21) {
            int dayId = Resources.getSystem().getIdentifier("day", "id", "android");
            if (dayId != 0) {
                View dayPickerView = datePicker.findViewById(dayId);
                if (dayPickerView != null) {
                    dayPickerView.setVisibility(View.GONE);
                }
            }

            int monthId = Resources.getSystem().getIdentifier("month", "id", "android");
            if (monthId != 0) {
                View monthPickerView = datePicker.findViewById(monthId);
                if (monthPickerView != null) {
                    monthPickerView.setVisibility(View.VISIBLE);
                }
            }

            int yearId = Resources.getSystem().getIdentifier("year", "id", "android");
            if (yearId != 0) {
                View yearPickerView = datePicker.findViewById(yearId);
                if (yearPickerView != null) {
                    yearPickerView.setVisibility(View.VISIBLE);
                }
            }
        } else {
            // On older platforms the inner spinners are reached by reflection over DatePicker's
            // declared fields. The field names differ by platform, hence the two names checked for
            // each column. setAccessible lets the private fields be read.
            Field f[] = datePicker.getClass().getDeclaredFields();
            for (Field field : f) {

                if (field.getName().equals("mDayPicker") || field.getName().equals("mDaySpinner")) {
                    field.setAccessible(true);
                    Object dayPicker = null;
                    try {
                        dayPicker = field.get(datePicker);
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                    ((View) dayPicker).setVisibility(View.GONE);
                }
                if (field.getName().equals("mMonthPicker") || field.getName().equals("mMonthSpinner")) {
                    field.setAccessible(true);
                    Object monthPicker = null;
                    try {
                        monthPicker = field.get(datePicker);
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                    ((View) monthPicker).setVisibility(View.VISIBLE);
                }
                if (field.getName().equals("mYearPicker") || field.getName().equals("mYearSpinner")) {
                    field.setAccessible(true);
                    Object yearPicker = null;
                    try {
                        yearPicker = field.get(datePicker);
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                    ((View) yearPicker).setVisibility(View.VISIBLE);
                }
            }
        }

        confirmButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The DatePicker does not save its own state inside the dialog, so the picked month is
        // kept here for the rebuilt dialog.
        outState.putInt("year", datePicker.getYear());
        outState.putInt("month", datePicker.getMonth());
    }

    @Override
    public void onCancel(DialogInterface dialog) {

        super.onCancel(dialog);
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.but_confirm_alert: {

                // DatePicker and Calendar both count months from 0, so the month passes through
                // unchanged, and the "MM" pattern prints it 1-based: month index 2 becomes "03".
                int year = datePicker.getYear();
                int month = datePicker.getMonth();

                Calendar calendar = Calendar.getInstance();
                calendar.set(year, month, 1);

                Date selectedDate = new Date();
                selectedDate.setYear(year);

                DateFormat dateFormat = new DateFormat();
                // A null target falls back to searching the window's decor view for the field
                // named in the arguments. This requires the host to be a BaseFormActivity.
                if (targetView == null) {
                    targetView = ((BaseFormActivity) getActivity()).findTaggedEditText(
                            (ViewGroup) getActivity().getWindow().getDecorView(), getArguments().getString("TARGET_NAME"), null);
                }
                // A form rebuilt without the field has nowhere to take the date.
                if (targetView != null) {
                    ((EditText) targetView).setText(dateFormat.format("MM/yyyy", calendar) + "");
                }

                break;
            }
        }
        // Every click dismisses the dialog; the cancel button does nothing else.
        dismiss();
    }

}
