/*
 * Base activity for screens that build input forms at runtime from JSON field objects and then
 * validate them. onCreate sets up the custom action bar, two SharedPreferences stores and a
 * Places-enabled GoogleApiClient; onStart tracks the screen and registers the activity with the
 * application under a per-instance id that onStop removes. The build* methods inflate inputs,
 * buttons, radio groups and checkboxes from field objects. Button and checkbox handlers collect
 * sibling field objects by their "name" values, and later find the matching views with
 * findViewWithTag, so those views must be tagged with the very same objects. validateGroup and
 * validateChildren walk the view tree recursively and report problems through showFieldError,
 * whose focus request fires only while focusAvailable is true. loadInitialConfig fills the
 * application's country and city tables from a configuration response.
 */
package com.mivirel.android.domiciliosbogota;

import android.app.ActionBar;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.mivirel.android.domiciliosbogota.adapter.LocationSpinnerAdapter;
import com.mivirel.android.domiciliosbogota.adapter.PlaceAutocompleteData;
import com.mivirel.android.domiciliosbogota.screen.GtmTracker;
import com.mivirel.android.domiciliosbogota.screen.ScreenName;
import com.mivirel.android.domiciliosbogota.ui.dialogs.AlertDeliveryDialog;
import com.mivirel.android.domiciliosbogota.ui.dialogs.CardExpiryPickerDialog;
import com.mivirel.android.domiciliosbogota.ui.dialogs.SurveyDialog;
import com.mivirel.android.domiciliosbogota.util.CardValidator;
import com.mivirel.android.domiciliosbogota.util.DeliveryUtils;
import com.mivirel.android.domiciliosbogota.util.Logger;
import com.mivirel.android.peru.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.places.PlaceBuffer;
import com.google.android.gms.location.places.Places;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses must supply getScreenName and can override onMappedButtonClick to react to buttons
 * bound by bindButtonOnClick; everything else is shared form building, validation and
 * configuration loading.
 */
public abstract class BaseFormActivity extends FragmentActivity implements
        GoogleApiClient.OnConnectionFailedListener {
    /**
     * Created in onCreate with enableAutoManage, so its connection follows this activity's
     * lifecycle; connection failures arrive at onConnectionFailed, and the autocomplete listener
     * uses it to fetch place details.
     */
    protected GoogleApiClient googleClient;
    private ActionBar actionBar;
    private String activityId;
    public boolean couponApplied = false;
    /**
     * Opened in onCreate from the private "push_settings" file; it is public so subclasses can
     * read and write it directly.
     */
    public SharedPreferences pushPreferences;

    /**
     * Retrieve the app Object.
     *
     * @return ClickDeliveryApplication
     */
    protected ClickDeliveryApplication getClickApp() {
        return (ClickDeliveryApplication) getApplication();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        actionBar = getActionBar();
        // Opened before the action bar check so it is set even when getActionBar returns null;
        // loadInitialConfig writes through it and would fail if it were still null.
        settingsPreferences = getSharedPreferences("settings", MODE_PRIVATE);
        pushPreferences = getSharedPreferences("push_settings", MODE_PRIVATE);
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            settingsPreferences = getSharedPreferences("settings", MODE_PRIVATE);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(R.layout.title_action_bar_custom);
        }
        // Client id 0 and this activity as failure listener; only the Places geo data API is
        // added, which is what getPlaceById in the autocomplete listener needs.
        googleClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, 0, this)
                .addApi(Places.GEO_DATA_API)
                .build();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so returning to the activity from another screen tracks the screen
        // again.
        applyRequiredConfig();
        // Registration is keyed by the lazily created activity id, which stays the same for the
        // activity instance, so onStop unregisters the same entry.
        getClickApp().registerActivity(this, getActivityId());
    }

    @Override
    protected void onStop() {
        super.onStop();
        // getActivityId returns the id created during onStart, so this removes exactly the entry
        // registered there.
        getClickApp().unregisterActivity(getActivityId());
    }

    /**
     * Returning null is allowed and makes applyRequiredConfig skip screen tracking.
     */
    protected abstract ScreenName getScreenName();

    /**
     * Calls implementations providers of required config for current activity.
     */
    protected void applyRequiredConfig() {
        ScreenName currentScreen = getScreenName();
        if (currentScreen != null) {
            GtmTracker.trackScreen(this, currentScreen);
        }
    }

    /**
     * Return an unique ID for current activity.
     *
     * @return String UUID
     */
    private String getActivityId() {
        // Created on first use and then kept, so one activity instance always reports the same id
        // across start and stop.
        if (activityId == null) {
            activityId = UUID.randomUUID().toString();
        }
        return activityId;
    }

    /**
     * Retrieve the custom ActionBar object.
     *
     * @return ActionBar
     */
    public ActionBar getCustomActionBar() {
        return actionBar;
    }

    /**
     * Shows a non-cancelable AlertDeliveryDialog built with type code 19 and the new and old
     * prices, added under the fragment tag "redirect"; the commit goes through
     * DeliveryUtils.commitFragmentSafely instead of calling commit directly.
     */
    public void showRedirectDialog(String priceNew, String priceOld) {
        AlertDeliveryDialog dialog = AlertDeliveryDialog
                .newInstance(19, priceNew, priceOld, "");
        dialog.setCancelable(false);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        ft.add(dialog, "redirect");
        DeliveryUtils.commitFragmentSafely(getSupportFragmentManager(), ft);
    }

    /**
     * Same as showRedirectDialog but with type code 18 and only the restaurant id filled, prices
     * left empty.
     */
    public void showRedirectMessageDialog(String restaurantId) {
        AlertDeliveryDialog dialog = AlertDeliveryDialog
                .newInstance(18, "", "", restaurantId);
        dialog.setCancelable(false);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        ft.add(dialog, "redirect");
        DeliveryUtils.commitFragmentSafely(getSupportFragmentManager(), ft);
    }

    /**
     * Same pattern with type code 17 and every text argument empty.
     */
    public void showDefaultRedirectDialog() {
        AlertDeliveryDialog dialog = AlertDeliveryDialog
                .newInstance(17, "", "", "");
        dialog.setCancelable(false);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        ft.add(dialog, "redirect");
        DeliveryUtils.commitFragmentSafely(getSupportFragmentManager(), ft);
    }

    /**
     * Builds an input text view from a UI structure field JSONObject.
     *
     * @param layoutParams LinearLayout.LayoutParams
     * @param object       JSONObject
     * @param label        String
     * @return View
     * @throws JSONException
     */
    public View buildInputText(LinearLayout.LayoutParams layoutParams, JSONObject object,
                               String label) throws JSONException {
        // The layout's root view is cast straight to EditText, so item_build_input_text must have
        // an EditText as its root; inflating with a null parent means the sizing comes only from
        // the layoutParams argument.
        View newTextView = getLayoutInflater()
                .inflate(R.layout.item_build_input_text, null);
        ((EditText)newTextView).setHint(object.optString("placeholder", ""));
        Logger.debug("iarl", "iarl input text object " + object);
        Logger.debug("iarl", "iarl input text object 2 " + object.optString("validate"));
        Logger.debug("iarl", "iarl input text object 3 " + "datetimecc");


        newTextView.setLayoutParams(layoutParams);
        // A non-empty label becomes the initial text, while the field's "placeholder" is the hint
        // shown when the text is empty.
        if (!label.isEmpty()) {
            ((EditText)newTextView).setText(label);
        }
        // The field's "class" picks a left icon through applyInputIcon; an absent or empty class
        // leaves the field without one.
        if(!object.optString("class","").isEmpty()) {
            applyInputIcon(((EditText) newTextView), object.optString("class"));
        }
        // optString returns an empty string when "validate" is absent, so only "text" and
        // "numeric" (any case) change the input type; both use password variations, so the typed
        // characters are masked. Any other value keeps the type from the layout.
        if(object.optString("validate").equalsIgnoreCase("text")) {
            ((EditText) newTextView).setInputType(
                    InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        } else if(object.optString("validate").equalsIgnoreCase("numeric")) {
            ((EditText) newTextView).setInputType(
                    InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        }

        return newTextView;
    }

    /**
     * Builds an input text view with a raw input type from a UI structure field JSONObject.
     *
     * @param layoutParams LinearLayout.LayoutParams
     * @param object       JSONObject
     * @param label        String
     * @return View
     * @throws JSONException
     */
    public View buildRawInputText(LinearLayout.LayoutParams layoutParams, JSONObject object,
                                  String label) throws JSONException {
        // Builds the same EditText as buildInputText, but uses setRawInputType, which picks the
        // keyboard without the password masking, and also supports "validate":"email".
        View newTextView = getLayoutInflater()
                .inflate(R.layout.item_build_input_text, null);
        ((EditText)newTextView).setHint(object.optString("placeholder", ""));
        newTextView.setLayoutParams(layoutParams);
        if (!label.isEmpty()) {
            ((EditText)newTextView).setText(label);
        }
        if(!object.optString("class","").isEmpty()) {
            applyInputIcon(((EditText) newTextView), object.optString("class"));
        }
        if(object.optString("validate").equalsIgnoreCase("text")) {
            ((EditText) newTextView).setRawInputType(InputType.TYPE_CLASS_TEXT);
        } else if(object.optString("validate").equalsIgnoreCase("numeric")) {
            ((EditText) newTextView).setRawInputType(InputType.TYPE_CLASS_NUMBER);
        } else if(object.optString("validate").equalsIgnoreCase("email")) {
            ((EditText) newTextView).setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        }

        return newTextView;
    }

    public View buildDatePickerInput(LinearLayout.LayoutParams layoutParams,
                                     JSONObject object, String value)
            throws JSONException {
        // Builds a read-only style field whose value comes from CardExpiryPickerDialog instead of
        // the keyboard; "value" is the initial text.
        View newTextView = getLayoutInflater()
                .inflate(R.layout.item_build_input_text, null);

        ((EditText)newTextView).setHint(object.optString("placeholder", ""));
        newTextView.setLayoutParams(layoutParams);

        if (!value.isEmpty()) {
            ((EditText)newTextView).setText(value);
        }

        if(!object.optString("class","").isEmpty()) {
            applyInputIcon(((EditText) newTextView), object.optString("class"));
        }

        newTextView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {

            }
        });

        // Returning true consumes every touch event, so the EditText itself never handles the
        // touch; on each finger lift a new CardExpiryPickerDialog is shown with this view as its
        // target, under the tag "selectdatecc".
        newTextView.setOnTouchListener(new View.OnTouchListener(){

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                if(motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    CardExpiryPickerDialog fragOne = new CardExpiryPickerDialog();
                    fragOne.setTargetView(view);
                    fragOne.show(getSupportFragmentManager(), "selectdatecc");
                }
                return true;
            }
        });

        return newTextView;
    }

    /**
     * Maps a field "class" name to a left compound drawable. Example: "card" gives tarjeta_icon
     * and "cupon" gives cupon_icon; "lock" and "numero_cuotas" share the cvv icon, and any
     * unmatched name sets -1 so no drawable is applied. The 20 pixel drawable padding is set in
     * every case.
     */
    private void applyInputIcon(EditText editText, String className) {
        int resIdIcon = R.drawable.cvv_icon;
        editText.setCompoundDrawablePadding(20);
        if(className.compareTo("card") == 0) {
            resIdIcon = R.drawable.tarjeta_icon;
        } else if(className.compareTo("nombre_titular") == 0) {
            resIdIcon = R.drawable.usuario_icon;
        } else if(className.compareTo("date") == 0) {
            resIdIcon = R.drawable.vencimiento_icon;
        }  else if(className.compareTo("lock") == 0) {
            resIdIcon = R.drawable.cvv_icon;
        } else if(className.compareTo("numero_cuotas") == 0) {
            resIdIcon = R.drawable.cvv_icon;
        } else if(className.compareTo("cupon") == 0) {
            resIdIcon = R.drawable.cupon_icon;
        } else if(className.compareTo("direccion") == 0) {
            resIdIcon = R.drawable.direccion_pagos;
        } else if(className.compareTo("documento") == 0) {
            resIdIcon = R.drawable.documento;
        } else if(className.compareTo("contacto") == 0) {
            resIdIcon = R.drawable.telefono_contacto;
        } else {
            resIdIcon = -1;
        }

        // -1 marks "no icon"; passing 0 for the other three sides leaves top, right and bottom
        // without drawables.
        if(resIdIcon != -1) {
            editText.setCompoundDrawablesWithIntrinsicBounds(resIdIcon, 0, 0, 0);
        }

    }

    /**
     * Builds a button view from a UI structure field JSONObject.
     *
     * @param layoutParams LinearLayout.LayoutParams
     * @param object       JSONObject
     * @param label        String
     * @return View
     * @throws JSONException
     */
    public View buildButton(LinearLayout.LayoutParams layoutParams, JSONObject object, String label,
                            JSONArray inputArray, final ViewGroup group) throws JSONException {
        // Inflates item_build_button, whose root must be a Button; the label replaces the layout's
        // text only when non-empty.
        View btnView = getLayoutInflater().inflate(R.layout.item_build_button,
                null);
        btnView.setLayoutParams(layoutParams);
        if (!label.isEmpty()) {
            ((Button) btnView).setText(label);
        }
        // Only fields with an "onclick" object get a click handler; if binding throws a
        // JSONException it is logged with the field and the button is returned without a listener.
        if (object.has("onclick")) {
            try {
                bindButtonOnClick(((Button) btnView), object, inputArray, group);
            } catch (JSONException e) {
                Logger.debug("LOG DELIVERY",
                        "object to draw: "
                                + (object instanceof JSONObject ? JSONObjectInstrumentation
                                .toString(object) : object.toString()));
            }
        }

        return btnView;
    }

    /**
     * Attaches events handler to a JSONObject when is deserialized.
     *
     * @param btn         Button
     * @param object      JSONObjecto to attach
     * @param inputs      JSONArray
     * @param fancyLayout ViewGroup
     * @throws JSONException
     */
    private void bindButtonOnClick(Button btn, JSONObject object, final JSONArray inputs,
                                   final ViewGroup fancyLayout) throws JSONException {
        // "onclick" maps each action key to a comma-separated list of field names. For every key
        // the inputs are scanned in order and the objects whose "name" matches one of the names
        // are collected. Example: {"pay":"card,cvv"} with inputs named card, email, cvv gives map
        // {"pay":[card, cvv]}; the names must match exactly and case-sensitively.
        JSONObject onClickEvent = object.getJSONObject("onclick");
        final HashMap<String, ArrayList<JSONObject>> map = new HashMap<>();
        Iterator<String> iterator = onClickEvent.keys();
        final int TOTAL_INPUTS = inputs.length();
        while (iterator.hasNext()) {
            final String currentKey = iterator.next();
            // Each value under "onclick" must be a JSON string, because it is cast directly to
            // String.
            final String currentValue = (String) onClickEvent.get(currentKey);
            Logger.debug("LOG DELIVERY", "value to map: " + currentValue);
            final String targetNames[] = currentValue.split(",");
            final ArrayList<JSONObject> arr = new ArrayList<>();
            for (int x = 0; x < TOTAL_INPUTS; x++) {
                // Stops scanning further inputs once as many objects have been collected as names
                // were listed.
                if (arr.size() == targetNames.length) {
                    break;
                }
                for (int i = 0; i < targetNames.length; i++) {
                    String currentName = targetNames[i];
                    if (inputs.getJSONObject(x).has("name")
                            && currentName.compareTo(inputs.getJSONObject(x).getString("name")) == 0) {
                        arr.add(inputs.getJSONObject(x));
                        Logger.debug("LOG DELIVERY",
                                "found: "
                                        + (inputs.getJSONObject(x) instanceof JSONObject ? JSONObjectInstrumentation
                                        .toString(inputs.getJSONObject(x))
                                        : inputs.getJSONObject(x)
                                        .toString()));
                    }
                }
            }
            map.put(currentKey, arr);
            Logger.debug("LOG DELIVERY", "mapObjects: " + map);
        }
        // The map is built once at bind time and captured by the listener, so later changes to the
        // inputs array are not seen on click.
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                onMappedButtonClick(v, map, fancyLayout);
            }
        });
    }

    /**
     * Super implementation for button mapped click. Empty implementation.
     *
     * @param v      View
     * @param map    HashMap<String, ArrayList<JSONObject>>
     * @param layout ViewGroup
     */
    public void onMappedButtonClick(final View v,
                                    HashMap<String, ArrayList<JSONObject>> map, final ViewGroup layout) {

    }

    /**
     * Builds a text view from a UI structure field JSONObject.
     * <p/>
     * A layout purpose text is built.
     *
     * @param layoutParams LinearLayout.LayoutParams
     * @param object       JSONObject
     * @return View
     * @throws JSONException
     */
    public View buildTextView(LinearLayout.LayoutParams layoutParams, JSONObject object)
            throws JSONException {
        // The layout's inner_text view receives the field's "text"; a missing "text" yields an
        // empty label.
        View newTextView = getLayoutInflater().inflate(R.layout.item_build_text_view,
                null);
        ((TextView) newTextView.findViewById(R.id.inner_text)).setText(object.optString(
                "text", ""));
        newTextView.setLayoutParams(layoutParams);
        return newTextView;
    }

    /**
     * Builds a radio button from a UI structure field JSONObject and adds it to its radio group.
     *
     * @param layoutParams LinearLayout.LayoutParams
     * @param object       JSONObject
     * @return View
     * @throws JSONException
     */
    public View buildRadioButton(LinearLayout.LayoutParams layoutParams, JSONObject object,
                                 JSONArray children, final ViewGroup relativeLay) throws JSONException {
        // Looks for a RadioGroup already tagged with this same field object inside relativeLay;
        // when none is found a new group is inflated and tagged with it. The caller receives the
        // group rather than the button, so it is the group that must be added to the layout.
        RadioGroup groupRadio = (RadioGroup) relativeLay.findViewWithTag(object);
        if (groupRadio == null) {
            groupRadio = (RadioGroup) getLayoutInflater().inflate(
                    R.layout.item_build_radio_group, null);
            groupRadio.setTag(object);
            Logger.debug("LOG DELIVERY", "groupRadio null");
            Logger.debug("LOG DELIVERY",
                    "radiogroup idTag: " + object.optString("name", ""));
        }

        View newTextView = getLayoutInflater().inflate(R.layout.item_build_radio_button,
                null);
        ((RadioButton) newTextView).setText(object.optString("value", ""));
        ((RadioButton) newTextView).setTextColor(getResources().getColor(R.color.new_black_text_restaurant));
        newTextView.setLayoutParams(layoutParams);
        // The new button joins the found or created group; inflating with a null parent means the
        // button had no parent before this call.
        groupRadio.addView(newTextView);
        Logger.debug("LOG DELIVERY", newTextView.getParent().toString());
        return groupRadio;
    }

    /**
     * Builds a checkbox from a UI structure field JSONObject.
     *
     * @param layoutParams LinearLayout.LayoutParams
     * @param object       JSONObject
     * @param children     JSONArray
     * @param relativeLay  ViewGroup
     * @return View
     * @throws JSONException
     */
    public View buildCheckbox(LinearLayout.LayoutParams layoutParams, JSONObject object,
                              JSONArray children, final ViewGroup relativeLay) throws JSONException {
        // Builds a checkbox labelled by the field's "placeholder" whose "onclick" lists,
        // comma-separated, the names of sibling fields it shows and hides; matching objects are
        // collected from children in the same way as bindButtonOnClick, stopping once as many as
        // listed are found.
        View newTextView = getLayoutInflater().inflate(R.layout.item_build_checkbox,
                null);
        ((CheckBox) newTextView).setTextColor(getResources().getColor(R.color.new_black_text_restaurant));
        ((CheckBox) newTextView).setText(object.optString("placeholder", ""));
        final String targetNames[] = object.optString("onclick", "").split(",");
        final int TOTAL = targetNames.length;
        final int TOTAL_ITEMS = children.length();
        final ArrayList<JSONObject> arr = new ArrayList<>();
        for (int x = 0; x < TOTAL_ITEMS; x++) {
            if (arr.size() == TOTAL) {
                break;
            }
            for (int i = 0; i < TOTAL; i++) {
                if (arr.size() == TOTAL) {
                    break;
                }
                String currentName = targetNames[i];
                if (children.getJSONObject(x).has("name")
                        && currentName.compareTo(children.getJSONObject(x).getString(
                        "name")) == 0) {
                    arr.add(children.getJSONObject(x));
                }
            }
        }

        ((CheckBox) newTextView)
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(final CompoundButton buttonView,
                                                 final boolean checked) {
                        // The checked state is passed straight through: checked makes the bound
                        // views VISIBLE, unchecked makes them GONE.
                        if (checked) {
                            setGroupVisibility(arr, relativeLay, checked);
                        } else {
                            setGroupVisibility(arr, relativeLay, checked);
                        }
                    }
                });
        // The listener is attached before the initial state is set, and a CompoundButton only
        // notifies on an actual change; when setting the state changes it, setGroupVisibility runs
        // right away, so the bound views must already be in relativeLay with their field objects
        // as tags.
        if (object.optBoolean("value", false)) {
            ((CheckBox) newTextView).setChecked(true);
        } else {
            ((CheckBox) newTextView).setChecked(false);
        }
        newTextView.setLayoutParams(layoutParams);

        return newTextView;
    }

    /**
     * Builds the hidden input from a UI structure field JSONObject.
     *
     * @param layoutParams LinearLayout.LayoutParams
     * @param object       JSONObject
     * @return View
     * @throws JSONException
     */
    public View buildHiddenInput(LinearLayout.LayoutParams layoutParams, JSONObject object)
            throws JSONException {
        // The field's "value" becomes the text, so hidden values can later be read back from the
        // view tree like other inputs; no hint, icon or input type is applied.
        View newTextView = getLayoutInflater().inflate(R.layout.item_build_input_text,
                null);
        ((EditText)newTextView).setText(object.optString("value", ""));
        Logger.debug("LOG DELIVERY", "hidden value: " + ((TextView)newTextView).getText()
                + " for UI component " + object.optString("id"));
        return newTextView;
    }

    /**
     * Shows or hides the views mapped as bound to
     * a particular checkbox.
     *
     * @param mappedChilds ArrayList<JSONObject>
     * @param fancyLayout  ViewGroup
     * @param visible      boolean
     */
    public void setGroupVisibility(ArrayList<JSONObject> mappedChilds,
                                   ViewGroup fancyLayout, boolean visible) {

        // Every mapped object must have a view tagged with that same object somewhere under
        // fancyLayout, because the result of findViewWithTag is used without a null check.
        for (JSONObject child : mappedChilds) {
            if (visible) {
                fancyLayout.findViewWithTag(child).setVisibility(View.VISIBLE);
                fancyLayout.findViewWithTag(child).clearFocus();
            } else {
                // GONE removes the view from layout and makes isShown false, which is what lets
                // the validators skip fields hidden by a checkbox.
                fancyLayout.findViewWithTag(child).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Validates that every required EditText of the group is filled
     * for the given section.
     *
     * @param fancyLayout ViewGroup
     * @return boolean
     */
    public boolean validateGroup(final ViewGroup fancyLayout, String section) {
        // Walks the whole tree and does not stop at the first failure, so every empty required
        // field gets its own error; each EditText tag must be null or a JSONObject because it is
        // cast without a type check.
        boolean validEverything = true;

        for (int x = 0; x < fancyLayout.getChildCount(); x++) {

            View view = fancyLayout.getChildAt(x);
            if (view instanceof EditText) {
                EditText edit = (EditText) view;
                if (!validateEditText((JSONObject)view.getTag(), section, edit)) {
                    validEverything = false;
                }
            } else if (view instanceof ViewGroup) {
                if (!validateGroup((ViewGroup) view, section)) {
                    validEverything = false;
                }
            }
        }
        return validEverything;
    }

    /**
     * Decides whether one EditText passes the required check. Untagged fields are treated as
     * required while shown; tagged fields are checked against getRequiredLevel. Example: a field
     * with "type":"text" and required 1 for the given section that is shown but empty shows
     * msg_validate_input_text and returns false.
     */
    private boolean validateEditText(final JSONObject object,
                                     String section, final EditText edit) {
        boolean valid = false;
        Logger.debug("LOG DELIVERY", "IARL " + object + " -  sec "
                + section + " - edit " + edit);
        if (object == null) {
            if (edit.isShown() && edit.getText().toString().isEmpty()) {
                showFieldError(edit,
                        getString(R.string.msg_validate_input_text));
            } else {
                valid = true;
            }
        } else {
            // optString falls back to "hidden", so a field object without "type" is skipped just
            // like an explicit hidden field and always passes.
            if(object.optString("type", "hidden").equalsIgnoreCase("hidden")) {
                return true;
            }
            // Only a level of exactly 1 makes the field required; 0 or any other number lets an
            // empty field pass, as does a field that is not shown.
            if (getRequiredLevel(object, section) == 1
                    && edit.isShown() && edit.getText().toString().isEmpty()) {
                showFieldError(edit, getString(R.string.msg_validate_input_text));
            } else {
                valid = true;
            }
        }
        return valid;
    }

    private int getRequiredLevel(final JSONObject object, String section) {
        // Uses the per-section "required" under sections.movil.<section> when present, otherwise
        // the field's top-level "required", also when any of those nested objects is absent.
        JSONObject sections = object.optJSONObject("sections");
        JSONObject movil = sections == null ? null : sections.optJSONObject("movil");
        JSONObject level = movil == null ? null : movil.optJSONObject(section);
        // Example: {"required":0,"sections":{"movil":{"pay":{"required":1}}}} gives 1 for section
        // "pay" and 0 for any other section; a missing "required" everywhere also gives 0.
        return level != null && level.has("required") ? level
                .optInt("required", 0) : object.optInt("required", 0);
    }

    /**
     * Check that a field is not empty.
     * Shows an error on the field in case it is.
     *
     * @param edit EditText
     * @param msg  String
     * @return boolean
     */
    public boolean validateRequired(final EditText edit, String msg) {
        // Hidden fields always pass, since isShown is false for them or for any hidden ancestor.
        boolean success = true;
        if (edit.isShown() && edit.getText().toString().isEmpty()) {
            showFieldError(edit, msg);
            success = false;
        }
        return success;
    }

    /**
     * Validates the chars entered in every shown EditText of the group
     * against its validation rules.
     *
     * @param listLayout ViewGroup
     * @return boolean
     */
    public boolean validateChildren(final ViewGroup listLayout, String section) {
        // Checks content rules on shown EditTexts and descends only into shown groups, so fields
        // hidden directly or through a parent are skipped. Untagged EditTexts pass because their
        // message stays empty. Combining results with &= keeps checking the remaining fields after
        // a failure, so each invalid field shows its own error.
        boolean success = true;
        for (int x = 0; x < listLayout.getChildCount(); x++) {
            View currentView = listLayout.getChildAt(x);
            if (currentView instanceof EditText && currentView.isShown()) {
                Logger.debug(
                        "LOG DELIVERY",
                        "checking EditText "
                                + listLayout.getChildAt(x).getResources()
                                .getResourceEntryName(currentView.getId()));
                EditText child = (EditText) listLayout.getChildAt(x);
                String message = "";

                if (child.getTag() != null) {
                    message = getValidationError(((JSONObject) child.getTag()),
                            child);
                } else {
                    Logger.debug("LOG DELIVERY", "validateChars char validation");
                }
                boolean valid = message.isEmpty();
                success &= valid;
                if (!valid) {
                    showFieldError(child, message);
                }
            } else {
                if (currentView instanceof ViewGroup && currentView.isShown()) {
                    success &= validateChildren((ViewGroup) currentView, section);
                }
            }
        }
        return success;
    }

    /**
     * Returns the validation error message for a particular EditText,
     * or an empty string when its value is valid.
     *
     * @param currentObject JSONObject
     * @param child         EditText
     * @return String
     */
    private String getValidationError(JSONObject currentObject, final EditText child) {
        // Builds the error text from the field's "minlength", "maxlength" and "step", measured in
        // characters. Examples: min 4 and max 4 with "123" gives msg_error_a with 4; min 4, max
        // 16, step 4 with ten characters gives msg_error_stp listing "[4, 8, 12, 16]"; min 2, max
        // 5 without step and "abcdef" gives msg_error_b with 2 and 5. A step of 1 or less is
        // treated as no step.
        String validationErrorMsg = "";
        String enteredText = child.getText().toString();
        try {
            if (currentObject.has("minlength") && currentObject.has("maxlength")) {
                if (currentObject.getInt("minlength") == currentObject.getInt("maxlength")) {
                    if (!(hasMaxLength(enteredText, currentObject.getInt("maxlength")) && hasMinLength(
                            enteredText, currentObject.getInt("minlength")))) {
                        validationErrorMsg = getString(R.string.msg_error_a,
                                        currentObject.getInt("minlength")) + "\n";
                    }
                } else {
                    if (currentObject.has("step") && currentObject.getInt("step") > 1) {
                        if (!isValidStepRange(enteredText, currentObject.getInt("minlength"),
                                currentObject.getInt("maxlength"), currentObject.getInt("step"))) {
                            validationErrorMsg = getString(R.string.msg_error_stp,
                                    buildStepList(currentObject.getInt("minlength"),
                                            currentObject.getInt("maxlength"),
                                                   currentObject.getInt("step")));
                        }
                    } else {
                        if (!(hasMaxLength(enteredText, currentObject.getInt("maxlength")) && hasMinLength(
                                enteredText, currentObject.getInt("minlength")))) {
                            validationErrorMsg = getString(R.string.msg_error_b,
                                    currentObject.getInt("minlength"),
                                    currentObject.getInt("maxlength"));
                        }
                    }
                }
            } else if (currentObject.has("minlength")) {
                // With only "minlength", a step above 1 requires the length to reach the minimum
                // and be a multiple of the step; example: min 3, step 2 accepts length 4 but
                // rejects 3 and 5.
                if (currentObject.has("step") && currentObject.getInt("step") > 1) {
                    if (!matchesStep(enteredText, currentObject.getInt("minlength"),
                            currentObject.getInt("step"))) {
                        validationErrorMsg = "Campo invalido";
                    }
                } else {
                    if (!hasMinLength(enteredText, currentObject.getInt("minlength"))) {
                        validationErrorMsg = getString(R.string.msg_error_d,
                                currentObject.getInt("minlength"));
                    }
                }
            } else if (currentObject.has("maxlength")) {
                if (currentObject.has("step") && currentObject.getInt("step") > 1) {
                    // With only "maxlength", the step check uses 0 as the minimum; example: max
                    // 12, step 4 accepts lengths 0, 4, 8 and 12.
                    if (!isValidStepRange(enteredText, 0,
                            currentObject.getInt("maxlength"),
                            currentObject.getInt("step"))) {
                        validationErrorMsg = "Campo invalido";
                    }
                } else {
                    if (!hasMaxLength(enteredText, currentObject.getInt("maxlength"))) {
                        validationErrorMsg = getString(R.string.msg_error_c,
                                currentObject.getInt("maxlength"));
                    }
                }
            }
            if (currentObject.has("pattern")) {
                if (currentObject.optString("type", "").compareTo("") == 0) {
                }
            }
            // The card check runs after the length checks and replaces any length message for the
            // field named "numero_tarjeta", so that field shows at most the card error when both
            // fail.
            if (currentObject.optString("name", "").compareTo("numero_tarjeta") == 0) {
                if (!isValidCard(enteredText, child)) {
                    validationErrorMsg = getString(R.string.msg_error_f);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return validationErrorMsg;
    }

    private boolean isValidCard(String enteredText, EditText child) {
        // A card type of -1 or lower from CardValidator means the number is not recognized, so the
        // field is reported with msg_error_f.
        boolean isValid = CardValidator.getCardType(enteredText) > -1;
        if (!isValid) {
            Logger.debug("LOG DELIVERY", "This card is invalid or unsupported!");
        }
        return isValid;
    }

    /**
     * Check that a field has the minimum of chars required.
     *
     * @param enteredText String
     * @param minLength   int
     * @return boolean
     */
    private boolean hasMinLength(String enteredText, int minLength) {
        // Counts characters, not the numeric value; with minLength 0 every text passes.
        if (enteredText.length() >= minLength) {
            return true;
        }
        return false;
    }

    /**
     * Check that a field has the maximum of chars required.
     *
     * @param enteredText String
     * @param maxLength   int
     * @return boolean
     */
    private boolean hasMaxLength(String enteredText, int maxLength) {
        if (enteredText.length() <= maxLength) {
            return true;
        }
        return false;
    }

    /**
     * A step of 0 is accepted outright; otherwise the length must reach minLength and divide
     * evenly by step. Callers here only pass steps above 1.
     */
    private boolean matchesStep(String enteredText, int minLength, int step) {
        if (step == 0) {
            return true;
        }
        return enteredText.length() >= minLength && enteredText.length() % step == 0;
    }

    private String buildStepList(int minLength, int maxLength, int step) {
        String stepList = "[";
        stepList += minLength + ", ";
        // Lists the values from minLength up in step increments below maxLength, then maxLength.
        // Example: min 4, max 16, step 4 gives "[4, 8, 12, 16]". With step 0 the loop never
        // advances.
        for (int x = minLength + step; x < maxLength; x += step) {
            stepList += x + ", ";
        }
        // maxLength is appended last even when it is not on the step; example: min 4, max 10, step
        // 4 gives "[4, 8, 10]".
        stepList += maxLength + "]";
        return stepList;
    }

    private boolean isValidStepRange(final String text, final int minLength, final int maxLength,
                                     final int step) {
        // The length has to be at least minLength, a multiple of step and at most maxLength.
        // Example: min 4, step 4, max 16 accepts lengths 4, 8, 12 and 16, so an empty field fails.
        return matchesStep(text, minLength, step) && text.length() <= maxLength;
    }

    /**
     * Forces the scroll to focus in an specific view only once.
     *
     * @param view View
     */
    private void requestFocusOnce(View view) {
        // Only the first error after focusAvailable was set to true takes focus; this class never
        // sets the flag back to true, so a caller must reset it before another validation pass can
        // focus a field again.
        if (focusAvailable) {
            view.requestFocus();
            focusAvailable = false;
        }
    }

    /**
     * Indicates that a text field contains an wrong value.
     *
     * @param editText EditText
     * @param msg      String
     */
    public void showFieldError(final EditText editText, String msg) {
        // setError with a drawable needs explicit bounds, so the icon is sized to its intrinsic
        // width and height first.
        Drawable errorIcon = getResources().getDrawable(R.drawable.alerta2);
        errorIcon.setBounds(0, 0, errorIcon.getIntrinsicWidth(), errorIcon.getIntrinsicHeight());
        editText.setError(msg, errorIcon);
        requestFocusOnce(editText);
        // The error clears on the first text change, including programmatic setText calls, so a
        // field only shows its error until it is edited.
        editText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                editText.setError(null);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Starts true so the first field error of the screen can take focus; requestFocusOnce sets it
     * to false.
     */
    public boolean focusAvailable = true;

    /**
     * Opens an url into browser.
     *
     * @param url String
     */
    public void openUrl(String url) {
        // The URL is parsed as given with no scheme added, and startActivity throws if no
        // installed app can handle the intent.
        Intent openBrowser = new Intent(Intent.ACTION_VIEW);
        openBrowser.setData(Uri.parse(url));
        startActivity(openBrowser);
    }

    /**
     * Displays a dialog fragment with the given data.
     *
     * @param data JSONObject
     */
    public void showInfoDialog(JSONObject data) {
        // Any exception from show, for example after the activity state was saved, is swallowed,
        // so the dialog is simply not shown in that case.
        SurveyDialog info = new SurveyDialog();
        info.setSurveyData(data);
        try {
            info.show(getSupportFragmentManager(), "FromWhere");
        } catch (Exception e) {

        }
    }

    /**
     * Assigns the value of an specific UI structure field with the specified Object name,
     * by looping the chilren of the specified viewGroup.
     *
     * @param group      ViewGROUP
     * @param targetName String
     * @param value      String
     */
    public void setFieldValue(ViewGroup group, String targetName, String value) {
        // Matches names case-insensitively and keeps looping after a match, so every tagged view
        // with that name is updated. Checkboxes take Boolean.valueOf, which is true only for
        // "true" in any case; spinners must use a LocationSpinnerAdapter and select the position
        // that indexOfLocation returns for the value.
        for (int x = 0; x < group.getChildCount(); x++) {
            View currentView = group.getChildAt(x);
            // A view tagged with a field object is never descended into, even when it is a group
            // such as a RadioGroup built by buildRadioButton.
            if (currentView.getTag() != null && currentView.getTag() instanceof JSONObject) {
                JSONObject object = (JSONObject) currentView.getTag();
                if (object.optString("name", "").equalsIgnoreCase(targetName)) {
                    if (currentView instanceof EditText) {
                        ((EditText) currentView).setText(value);
                    } else if (currentView instanceof CheckBox) {
                        ((CheckBox) currentView).setChecked(Boolean.valueOf(value));
                    } else if (currentView instanceof Spinner) {
                        LocationSpinnerAdapter adapter =
                                (LocationSpinnerAdapter)((Spinner) currentView).getAdapter();
                        int position = adapter.indexOfLocation(value);
                        ((Spinner) currentView).setSelection(position);
                    }
                }
            } else if (currentView instanceof ViewGroup) {
                // Any untagged group, or one with a non-JSON tag, is searched in turn; a plain
                // untagged view is skipped.
                setFieldValue((ViewGroup) currentView, targetName, value);
            }
        }
    }

    /**
     * Returns the last shown EditText under the group whose field "name" matches
     * case-insensitively; unlike setFieldValue every group is searched whatever its tag. The found
     * argument is the starting result, so passing null yields null when nothing matches, and later
     * matches overwrite earlier ones.
     */
    public EditText findTaggedEditText(final ViewGroup group, final String targetName,
                                       EditText found) {
        for (int x = 0; x < group.getChildCount(); x++) {
            View currentView = group.getChildAt(x);
            Object tag = currentView.getTag();
            if (currentView instanceof ViewGroup) {
                found = findTaggedEditText((ViewGroup) currentView, targetName, found);
            } else if (tag != null && tag instanceof JSONObject) {
                JSONObject object = (JSONObject) tag;
                if (object.optString("name", "").equalsIgnoreCase(targetName)
                        && currentView instanceof EditText && currentView.isShown()) {
                    Logger.debug("LOG DELIVERY", "tag attached: " + tag.toString());
                    found = ((EditText) currentView);
                }
            }
        }
        return found;
    }

    public SharedPreferences settingsPreferences;

    /**
     * Expects data.default with "pais_id", "id" and "nombre", data.ciudades mapping country ids to
     * objects of city id to name, and data.paises mapping country ids to names. Missing top-level
     * parts throw a JSONException to the caller, while errors in single entries are handled inside
     * the loops. The application's tables are replaced first, so the result depends only on this
     * response.
     */
    public void loadInitialConfig(final JSONObject jObj) throws JSONException {
        ((ClickDeliveryApplication) getApplicationContext()).setCountries(
                new SparseArray<JSONObject>());
        ((ClickDeliveryApplication) getApplicationContext()).setCitiesByCountry(
                new HashMap<String, SparseArray<JSONObject>>());
        String defaultCountry = jObj.getJSONObject("data").getJSONObject("default")
                .getString("pais_id");
        if (jObj.getJSONObject("data").optBoolean("default", true)) {
            // Stores the default city as JSON plus its id, name and country id; commit writes
            // synchronously, so the values are on disk before the city and country parsing starts.
            SharedPreferences.Editor prefs = settingsPreferences.edit();
            prefs.putString("JSON_INIT_CONFIG_CITY", jObj.getJSONObject("data").getJSONObject(
                    "default") instanceof JSONObject ? JSONObjectInstrumentation.toString(jObj
                    .getJSONObject("data").getJSONObject("default")) : jObj.getJSONObject(
                    "data").getJSONObject("default").toString());
            prefs.putString("CITY_ID",
                    jObj.getJSONObject("data").getJSONObject("default").getString("id"));
            prefs.putString("CITY_NAME",
                    jObj.getJSONObject("data").getJSONObject("default").getString("nombre"));
            prefs.putString("COUNTRY_ID", defaultCountry);
            prefs.commit();
            Logger.debug(
                    "LOG DELIVERY",
                    "init config: "
                            + (jObj.getJSONObject("data").getJSONObject("default") instanceof JSONObject ? JSONObjectInstrumentation
                            .toString(jObj.getJSONObject("data").getJSONObject("default"))
                            : jObj.getJSONObject("data").getJSONObject("default")
                            .toString()));
        }
        // Cities are loaded before countries because a country is only added when it has at least
        // one parsed city.
        final JSONObject citiesJson = jObj.getJSONObject("data").getJSONObject("ciudades");
        final JSONObject countriesJson = jObj.getJSONObject("data").getJSONObject("paises");
        Iterator<String> citiesIt = citiesJson.keys();
        while (citiesIt.hasNext()) {
            String currentCountryId = citiesIt.next();
            try {
                Object objCity = citiesJson.get(currentCountryId);
                ((ClickDeliveryApplication) getApplicationContext()).getCitiesByCountry()
                        .put(currentCountryId, parseCities((JSONObject) objCity));
            } catch (JSONException e) {
                // finish only schedules the activity to close, so the loop still goes on over the
                // remaining countries after a failed entry.
                e.printStackTrace();
                Toast.makeText(this, R.string.msg_error_initial_loading, Toast.LENGTH_LONG)
                        .show();
                finish();
            }
        }
        Iterator<String> countriesIt = countriesJson.keys();
        while (countriesIt.hasNext()) {
            String countryId = countriesIt.next();
            try {
                Object objCountry = countriesJson.get(countryId);
                // Example: paises {"1":"A","2":"B"} with ciudades {"1":{"10":"X"}} adds only
                // country 1, stored as {"id":"1","nombre":"A","resIdFlag":...} under key 1;
                // country 2 has no cities and is left out.
                if (((ClickDeliveryApplication) getApplicationContext()).getCitiesByCountry()
                        .containsKey(countryId)
                        && ((ClickDeliveryApplication) getApplicationContext()).getCitiesByCountry()
                        .get(countryId).size() > 0) {
                    ((ClickDeliveryApplication) getApplicationContext()).getCountries()
                            .append(Integer.valueOf(countryId),
                                    new JSONObject().put("id", countryId)
                                            .put("nombre", objCountry)
                                            .put("resIdFlag",
                                                    DeliveryUtils.getFlagResId(countryId)));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(this, R.string.msg_error_initial_loading, Toast.LENGTH_LONG)
                        .show();
                finish();
            }
        }
    }

    /**
     * Turns one country's {cityId: name} object into a SparseArray keyed by the numeric city id,
     * each entry being {"id", "nombre"}; city ids must be integer strings for Integer.valueOf.
     */
    private SparseArray<JSONObject> parseCities(final JSONObject jObj) {
        final SparseArray<JSONObject> parsed = new SparseArray<>();
        Iterator<String> cityIt = jObj.keys();
        while (cityIt.hasNext()) {
            final String cityId = cityIt.next();
            try {
                Object objCity = jObj.get(cityId);
                parsed.append(Integer.valueOf(cityId),
                        new JSONObject().put("id", cityId).put("nombre", objCity));
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(this, R.string.msg_error_initial_loading, Toast.LENGTH_LONG)
                        .show();
                finish();
            }
        }
        return parsed;
    }

    /**
     * Receives the details for a place picked in the autocomplete list; the buffer is released on
     * both the failure and success paths, because a PlaceBuffer holds its data until release is
     * called.
     */
    private ResultCallback<PlaceBuffer> placeResultCallback = new ResultCallback<PlaceBuffer>() {
        @Override
        public void onResult(PlaceBuffer placeBuffer) {
            onPlaceResult(placeBuffer);
        }

        public void onPlaceResult(PlaceBuffer places) {
            if (!places.getStatus().isSuccess()) {
                // Request did not complete successfully
                Logger.error("LOG DELIVERY", "Place query did not complete. " + "Error: " +
                        places.getStatus().toString());
                places.release();
                return;
            }
            // Get the Place object from the buffer.
            places.get(0);
            // Third-party attributions, when present, are only logged here.
            CharSequence attributions = places.getAttributions();
            if (attributions != null) {
                Logger.info("LOG DELIVERY", "thirdPartyAttribution: " + attributions.toString());
            }
            places.release();
        }
    };

    /**
     * Adapter items must be PlaceAutocompleteData.PlaceSuggestion; the selected suggestion's id is
     * sent to the Places geo data API through googleClient, and the answer is delivered
     * asynchronously to placeResultCallback.
     */
    private AdapterView.OnItemClickListener autocompleteItemClickListener
            = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            PlaceAutocompleteData.PlaceSuggestion place = (PlaceAutocompleteData.PlaceSuggestion)
                    parent.getAdapter().getItem(position);
            String placeId = String.valueOf(place.placeId);
            Logger.info("LOG DELIVERY", "Autocomplete item selected");
            PendingResult<PlaceBuffer> placeResult = Places.GeoDataApi
                    .getPlaceById(googleClient, placeId);
            placeResult.setResultCallback(placeResultCallback);
        }
    };

    /**
     * Called by the auto-managed client when it cannot connect; the toast shows the
     * ConnectionResult error code, and nothing else is changed.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Toast.makeText(this, "No se puede conectar al Cliente Google API: Error "
                + connectionResult.getErrorCode(), Toast.LENGTH_SHORT).show();
    }

}
