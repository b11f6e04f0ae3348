/*
 * Provides the email and Facebook login flow for the activities that extend it, driven by a
 * LoginAccountDialog held in loginDialog. Clicks from the dialog reach onButtonClicked, which
 * either validates the form, encrypts the password and starts a LoginTask, or starts a
 * FacebookLoginTask with the stored Facebook token. The tasks report back through onLoginResponse
 * and onFacebookLoginResponse. These store the user fields in the shared preferences editor and in
 * AppConfig, update the Appboy user, send GTM and Adjust events, and then navigate according to
 * the concrete subclass. loginDialog is never assigned in this class, so it must be set before any
 * click or login response arrives.
 */
package com.mivirel.android.domiciliosbogota.ui;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseArray;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.appboy.Appboy;
import com.appboy.AppboyUser;
import com.mivirel.android.domiciliosbogota.ClickDeliveryApplication;
import com.mivirel.android.domiciliosbogota.model.AppConfig;
import com.mivirel.android.domiciliosbogota.tasks.FacebookLoginTask;
import com.mivirel.android.domiciliosbogota.tasks.LoginTask;
import com.mivirel.android.domiciliosbogota.tracking.adjust.AdjustTracker;
import com.mivirel.android.domiciliosbogota.tracking.adjust.EventParam;
import com.mivirel.android.domiciliosbogota.tracking.adjust.ParamMap;
import com.mivirel.android.domiciliosbogota.screen.GtmTracker;
import com.mivirel.android.domiciliosbogota.ui.dialogs.LoginAccountDialog;
import com.mivirel.android.domiciliosbogota.util.DeliveryUtils;
import com.mivirel.android.domiciliosbogota.util.Logger;
import com.mivirel.android.domiciliosbogota.util.NetworkUtils;
import com.mivirel.android.peru.R;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;

public abstract class AbstractLoginActivity extends CheckoutBaseActivity {

    private ActionBar actionBar;
    /**
     * Non-null while a Facebook login task is in flight. startFacebookLogin starts no second task
     * while it is set, and onFacebookLoginResponse clears it whatever the status.
     */
    private FacebookLoginTask facebookLoginTask;

    /**
     * Its view is read by almost every handler below, so it must hold a dialog whose view exists
     * whenever clicks or task responses arrive.
     */
    LoginAccountDialog loginDialog;

    /**
     * One editor is created in onCreate and passed to both login tasks, and the response handlers
     * commit it. Any put still pending on it, from whichever source, is written by the next
     * commit.
     */
    SharedPreferences.Editor editor;

    private Bundle savedState;

    /**
     * Holds the value sent with the last email login attempt. onLoginResponse stores it under
     * PASS_ENCRYPT when that login succeeds.
     */
    private String encryptedPassword;
    /**
     * Set only to true in this class, after an encryption succeeds. It is stored under
     * PASS_IS_ENCRYPT on email login success.
     */
    private boolean passwordEncrypted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialises the Facebook SDK before LoginManager is used in onFacebookLoginResponse.
        FacebookSdk.sdkInitialize(getApplicationContext());

        this.actionBar = getCustomActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);

        this.editor = settingsPreferences.edit();

        this.savedState = savedInstanceState;
    }

    @Override
    public void onDataChanged(Object result, String endPointName, int status) {
    }

    /**
     * Dispatches on the clicked view id. isChecked matters only for but_facebook_login, where
     * false shows the must-accept-terms toast and starts no login. true performs a click on the
     * login_fb_button view instead.
     */
    public void onButtonClicked(int id, boolean isChecked) {

        switch (id) {
            case R.id.text_terms_link:
                openTermsConditions();
                break;

            case R.id.text_policy_data:
                openPrivacyPolicy();
                break;

            case R.id.but_account_login:
                // Disables the login button against repeated taps. Every branch of attemptLogin
                // that starts no task re-enables it, and onLoginResponse re-enables it after any
                // status.
                loginDialog.getView().findViewById(R.id.but_account_login).setEnabled(false);
                attemptLogin();
                break;

            case R.id.login_fb_button:
                startFacebookLogin();
                break;

            case R.id.but_facebook_login:
                if (isChecked) {
                    loginDialog.getView().findViewById(R.id.login_fb_button).performClick();
                } else {
                    Toast.makeText(this, R.string.msg_must_accept_terms, Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.but_account_continue_guest:
                dismissLoginDialog();
                break;

            case R.id.lab_remember_password:
                openRememberPassword();
                break;
        }
    }

    private void openRememberPassword() {
        // The dialog is dismissed before RememberPasswordActivity is opened.
        loginDialog.dismiss();
        startActivity(new Intent(this, RememberPasswordActivity.class));
    }

    /**
     * Reads the trimmed email and password from the dialog. If the form is valid and the device is
     * online, it encrypts the password and starts a LoginTask whose result comes back through
     * onLoginResponse. Otherwise it shows a toast and re-enables the button.
     */
    private void attemptLogin() {
        if (isFormValid()) {

            final String email = ((TextView) loginDialog.getView().findViewById(R.id.txt_username)).getText().toString().trim();
            final String password = ((TextView) loginDialog.getView().findViewById(R.id.txt_password)).getText().toString().trim();

            if (NetworkUtils.isOnline(this)) {

                // the password is sent encrypted with the bundled public key
                try {
                    // Any exception while opening the asset or encrypting leaves encryptedPassword
                    // empty. The request is still sent with that empty value, and
                    // passwordEncrypted keeps whatever value it had.
                    InputStream ins = getAssets().open("api4.pem");
                    encryptedPassword = DeliveryUtils.encryptWithPemKey(password, ins);
                    passwordEncrypted = true;
                } catch (Exception ignore) {
                    encryptedPassword = "";
                }
                LoginTask loginTask = new LoginTask(this, settingsPreferences, editor);
                // LoginTask receives the email first and the encrypted password second, never the
                // plain password.
                String[] params = {email, encryptedPassword};
                // If the task is an AsyncTask, it is started through the New Relic
                // AsyncTaskInstrumentation.execute. Otherwise its own execute is called with the
                // same params.
                if (!(loginTask instanceof AsyncTask)) {
                    loginTask.execute(params);
                } else {
                    AsyncTaskInstrumentation.execute(loginTask, params);
                }

            } else {
                Toast.makeText(this, R.string.msg_network_need, Toast.LENGTH_SHORT).show();
                loginDialog.getView().findViewById(R.id.but_account_login).setEnabled(true);
            }
        } else {
            Toast.makeText(this, R.string.msg_validate_data, Toast.LENGTH_SHORT).show();
            loginDialog.getView().findViewById(R.id.but_account_login).setEnabled(true);
        }
    }

    /**
     * Checks emptiness first and the email format only when both fields are filled. For example,
     * an empty password returns false without validateEmail ever being called.
     */
    private boolean isFormValid() {

        boolean validate = checkInputNotEmpty();

        if (validate) {
            EditText txtEmail = (EditText) loginDialog.getView().findViewById(R.id.txt_username);
            validate = validateEmail(txtEmail);
        } else {
            loginDialog.getView().findViewById(R.id.but_account_login).setEnabled(true);
        }

        return validate;
    }

    /**
     * Both fields are checked independently, so an empty email and an empty password each show
     * their own error at once. Because the text is trimmed, input of only spaces counts as empty.
     */
    private boolean checkInputNotEmpty() {

        boolean validate = false;

        EditText txtEmail = (EditText) loginDialog.getView().findViewById(R.id.txt_username);
        EditText txtPassword = (EditText) loginDialog.getView().findViewById(R.id.txt_password);

        boolean validateEmail = true;
        boolean validatePassword = true;
        if (txtEmail.getText().toString().trim().isEmpty()) {
            validateEmail = false;
            showFieldError(txtEmail, getString(R.string.msg_validate_input_text));
        }
        if (txtPassword.getText().toString().trim().isEmpty()) {
            validatePassword = false;
            showFieldError(txtPassword, getString(R.string.msg_validate_input_text));
        }

        if (validateEmail && validatePassword) validate = true;

        return validate;
    }

    /**
     * Dismissal failures are logged and swallowed, so the guest path never crashes on a dialog
     * that is already gone.
     */
    private void dismissLoginDialog() {
        try {
            loginDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.debug("LOG DELIVERY" , "Error dismiss login dialog " + e.toString());
        }
    }

    /**
     * Dismisses the dialog, then starts a FacebookLoginTask only if none is in flight. The task is
     * passed the saved facebook_token, or an empty string if none is stored. The Appboy event is
     * logged even when no new task is started.
     */
    private void startFacebookLogin() {
        try {
            loginDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.debug("LOG DELIVERY" , "Error dismiss login dialog " + e.toString());
        }
        if (facebookLoginTask == null) {
            facebookLoginTask = new FacebookLoginTask(editor, settingsPreferences, this);
            FacebookLoginTask task = facebookLoginTask;
            String[] params = {settingsPreferences.getString("facebook_token", "")};
            if (!(task instanceof AsyncTask)) {
                task.execute(params);
            } else {
                AsyncTaskInstrumentation.execute(task, params);
            }
        }

        Appboy.getInstance(this).logCustomEvent("start_facebook_login");
    }

    /**
     * GtmTracker.sendLogin takes the success flag before the method name, which is the reverse of
     * this wrapper's parameter order.
     */
    private void logLoginEvent(String registrationMethod, boolean success, String failureReason) {
        GtmTracker.sendLogin(this, success, registrationMethod, failureReason);
    }

    /**
     * Chooses the destination by the runtime subclass. Any other subclass stays where it is after
     * login.
     */
    public void navigateAfterLogin() {
        if(this instanceof RestaurantsListActivity) {
            finishToHome();
        }
        else if (this instanceof CheckoutGuestActivity) {
            openCheckoutRegister();
        } else if(this instanceof WhereAreYouActivity) {
            openHomeFromLogin();
        }
    }

    /**
     * Starts HomeActivity with request code 11 and CAME_FROM_LOGIN, then sets RESULT_OK and
     * finishes this activity.
     */
    public void openHomeFromLogin() {
        Intent intent = new Intent(this, HomeActivity.class);
        intent.putExtra("CAME_FROM_LOGIN", true);
        startActivityForResult(intent, 11);
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Forwards the extras of the intent that opened this activity to HomeActivity, along with
     * CAME_FROM_LOGIN. It sets RESULT_OK and finishes before calling startActivityForResult with
     * request code 13.
     */
    public void finishToHome() {
        Intent intent = new Intent(this, HomeActivity.class);
        intent.putExtras(getIntent().getExtras());
        intent.putExtra("CAME_FROM_LOGIN", true);
        setResult(RESULT_OK);
        finish();
        startActivityForResult(intent, 13);

    }

    /**
     * Starts nothing itself. It returns an intent for CheckoutRegisterActivity, carrying the
     * incoming extras, as result code 6 for the calling activity to act on.
     */
    public void openCheckoutRegister() {
        Intent intent = new Intent(this, CheckoutRegisterActivity.class);
        intent.putExtras(getIntent().getExtras());
        intent.putExtra("CAME_FROM_LOGIN", true);
        setResult(6, intent);
        finish();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Uses AppConfig's user id, name, email and phone, so it must run after a response handler has
     * filled AppConfig. It also records app_pre_appboy_user as true in settings and sends that
     * flag to Appboy as a custom attribute.
     */
    private void syncAppboyUser() {
        com.appboy.Appboy.getInstance(this).changeUser(AppConfig.getUserId());
        AppboyUser user = com.appboy.Appboy.getInstance(this).getCurrentUser();
        user.setFirstName(AppConfig.getUserName());
        user.setEmail(AppConfig.getEmail());
        user.setPhoneNumber(AppConfig.getPhone());

        // Check registration for push
        com.appboy.Appboy.getInstance(this).registerAppboyPushMessages(DeliveryUtils.getPushPreferences(this).getString("PUSH_TOKEN", "123"));
        com.appboy.Appboy.getInstance(this).requestImmediateDataFlush();
        Appboy.getInstance(this).logCustomEvent("app_finish_registration");

        SharedPreferences preferences = getSharedPreferences("push_settings", Context.MODE_PRIVATE);
        com.appboy.Appboy.getInstance(this).registerAppboyPushMessages(preferences.getString("PUSH_TOKEN", "123"));

        settingsPreferences.edit().putBoolean("app_pre_appboy_user", true).commit();
        Appboy.getInstance(this).logCustomEvent("app_finish_registration");

        com.appboy.Appboy.getInstance(this).getCurrentUser().setCustomUserAttribute("app_pre_appboy_user", settingsPreferences.getBoolean("app_pre_appboy_user",true));
    }

    /**
     * Resolves the country name from COUNTRY_ID and the city name from CITY_ID, then sends the
     * register event with the stored gps string. Any failure returns false instead of throwing.
     * For example, if COUNTRY_ID is not stored, Integer.valueOf("") throws NumberFormatException,
     * and a missing country or city entry throws NullPointerException.
     */
    public boolean trackAdjustEvent() {
        boolean success;

        try {
            JSONObject countryObject = ((ClickDeliveryApplication) getApplicationContext()).getCountries()
                    .get(Integer.valueOf(settingsPreferences.getString("COUNTRY_ID", "")));
            String country = countryObject.getString("nombre");

            // Cities are grouped by the country id as a string, while the countries lookup above
            // uses the parsed integer.
            SparseArray<JSONObject> cities = ((ClickDeliveryApplication) getApplicationContext()).getCitiesByCountry()
                    .get(settingsPreferences.getString("COUNTRY_ID", ""));
            JSONObject cityObject = cities.get(Integer.valueOf(settingsPreferences.getString("CITY_ID", "")));
            String city = cityObject.getString("nombre");

            final String currentCoordinates = settingsPreferences.getString("gps", "");

            AdjustTracker.trackAppEvent(this, "ADJUST_REGISTER_EVENT_TOKEN" , country, city, currentCoordinates);

            success = true;
        } catch (final Exception e) {
            Logger.debug("LOG DELIVERY" , "Adjust error: " + e.getMessage());
            e.getStackTrace();
            success = false;
        }
        return success;
    }

    /**
     * status codes: 0 is a generic error, 1 is success with data.User, 3 is invalid credentials;
     * other codes only re-enable the button.
     */
    public void onLoginResponse(JSONObject result, String operation, int status) {

        // Only status 1 changes stored state. Every status falls through to re-enabling the login
        // button at the end.
        switch (status) {
            case 0:
                Toast.makeText(this, R.string.msg_login_error, Toast.LENGTH_SHORT).show();
                // GTM push
                logLoginEvent("email", false, getString(R.string.msg_login_error));
                break;

            case 1:
                try {
                    // Missing id, nombre, documento or email throws JSONException, which skips all
                    // saving and navigation in this block and shows the login error.
                    editor.putString("User", result.getJSONObject("data")
                            .getJSONObject("User").getString("id"));
                    editor.putString("nombre",
                            result.getJSONObject("data").getJSONObject("User")
                                    .getString("nombre"));

                    editor.putString("documento", result.getJSONObject("data")
                            .getJSONObject("User").getString("documento"));

                    editor.putString("email", result.getJSONObject("data")
                            .getJSONObject("User").getString("email"));
                    AppConfig.setUserId(result.getJSONObject("data")
                            .getJSONObject("User").getString("id"));
                    AppConfig.setUserName(result.getJSONObject("data")
                            .getJSONObject("User").getString("nombre"));
                    AppConfig.setDocument(result.getJSONObject("data")
                            .getJSONObject("User").optString("documento", ""));

                    AppConfig.setEmail(result.getJSONObject("data")
                            .getJSONObject("User").getString("email"));

                    AppConfig.setPhone(result.getJSONObject("data")
                            .getJSONObject("User").optString("celular", ""));

                    AppConfig.setOrderCount(result.getJSONObject("data")
                            .getJSONObject("User").optInt("pedidos", 0));


                    // GTM push
                    logLoginEvent("email", true, "");
                    editor.putBoolean("IS_GUEST", false);
                    editor.remove("COUNT_SHOW_FORCED_LOGIN");
                    // Stores the value actually sent in this attempt, which is empty if encryption
                    // failed.
                    editor.putString("PASS_ENCRYPT", encryptedPassword);

                    editor.putBoolean("ALREADY_FORCED_LOGOUT", true);
                    editor.putBoolean("PASS_IS_ENCRYPT", passwordEncrypted);

                    // A single commit writes every put above, along with anything the task may
                    // have placed on the same editor.
                    editor.commit();

                    // syncAppboyUser runs after the AppConfig setters because it reads the user
                    // from AppConfig.
                    syncAppboyUser();

                    // navigateAfterLogin may call finish, but this method keeps running, so the
                    // Adjust event is still sent afterwards.
                    navigateAfterLogin();
                    trackAdjustEvent();
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(this, R.string.msg_login_error, Toast.LENGTH_SHORT).show();
                }
                // Runs after both success and JSON failure, so the dialog is closed in either
                // case.
                try {
                    loginDialog.dismiss();
                } catch (Exception e) {
                    e.getStackTrace();
                    Logger.debug("LOG DELIVERY" , "CATCH ERROR DISMISS " + e.toString());
                }
                break;

            case 3:
                Toast.makeText(this, R.string.msg_ivalid_data_login, Toast.LENGTH_SHORT).show();
                // GTM push
                logLoginEvent("email", false, getString(R.string.msg_ivalid_data_login));
                break;

            default:
                break;
        }

        // This dereferences loginDialog for every status, so it must be non-null when a response
        // arrives.
        loginDialog.getView().findViewById(R.id.but_account_login).setEnabled(true);
    }

    public void onFacebookLoginResponse(JSONObject result, String operation, int status) {

        // Status 0 is a failure and 1 is a success carrying data.User. Any other status changes
        // nothing except clearing facebookLoginTask.
        switch (status) {
            case 0:
                // Logs out of the Facebook SDK and removes the stored user and Facebook session
                // keys and IS_GUEST, then clears AppConfig, so no half-logged-in state remains.
                LoginManager.getInstance().logOut();
                Toast.makeText(this, R.string.msg_login_error, Toast.LENGTH_SHORT).show();
                // Each step is null-checked, because the dialog was already dismissed in
                // startFacebookLogin and its view may be gone.
                if (loginDialog != null && loginDialog.getView() != null && loginDialog.getView().findViewById(R.id.but_facebook_login) != null) {
                    loginDialog.getView().findViewById(R.id.but_facebook_login).setEnabled(true);
                }
                // GTM push
                logLoginEvent("facebook", false, getString(R.string.msg_login_error));

                editor.remove("User")
                        .remove("nombre")
                        .remove("email")
                        .remove("facebook_userid")
                        .remove("facebook_token")
                        .remove("IS_GUEST").commit();

                AppConfig.clear();
                break;
            case 1:
                try {
                    // Besides id, nombre and email, this path requires facebook_userid and
                    // facebook_token in data.User. A missing one throws JSONException, which skips
                    // commit, navigation and tracking.
                    editor.putString("User", result.getJSONObject("data")
                            .getJSONObject("User").getString("id"));
                    editor.putString("nombre",
                            result.getJSONObject("data").getJSONObject("User")
                                    .getString("nombre"));
                    editor.putString("email", result.getJSONObject("data")
                            .getJSONObject("User").getString("email"));
                    editor.putString("facebook_userid", result.getJSONObject("data")
                            .getJSONObject("User").getString("facebook_userid"));
                    editor.putString("facebook_token", result.getJSONObject("data")
                            .getJSONObject("User").getString("facebook_token"));
                    editor.putBoolean("IS_GUEST", false);
                    editor.putBoolean("ALREADY_FORCED_LOGOUT", true);


                    AppConfig.setUserId(result.getJSONObject("data")
                            .getJSONObject("User").getString("id"));
                    AppConfig.setUserName(result.getJSONObject("data")
                            .getJSONObject("User").getString("nombre"));
                    AppConfig.setDocument(result.getJSONObject("data")
                            .getJSONObject("User").optString("documento", ""));

                    AppConfig.setEmail(result.getJSONObject("data")
                            .getJSONObject("User").getString("email"));
                    AppConfig.setPhone(result.getJSONObject("data")
                            .getJSONObject("User").optString("celular", ""));

                    AppConfig.setOrderCount(result.getJSONObject("data")
                            .getJSONObject("User").optInt("pedidos", 0));
                    // GTM push
                    logLoginEvent("facebook", true, "");
                    editor.remove("COUNT_SHOW_FORCED_LOGIN");
                    editor.commit();

                    syncAppboyUser();

                    // As in the email path, navigation comes before tracking, and tracking still
                    // runs if the activity finishes.
                    navigateAfterLogin();
                    trackAdjustFacebookLogin();
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(this, R.string.msg_login_error, Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
        // Reset for every status, which allows a new Facebook attempt.
        facebookLoginTask = null;

    }

    /**
     * Uses the same country and city lookups as trackAdjustEvent. It also attaches a LOGIN_TYPE
     * parameter set to the facebook string to both the success and the failure callback maps. Any
     * exception, such as a missing or non-numeric COUNTRY_ID or CITY_ID, returns false.
     */
    public boolean trackAdjustFacebookLogin() {
        boolean success;

        try {
            JSONObject countryObject = ((ClickDeliveryApplication) getApplicationContext()).getCountries()
                    .get(Integer.valueOf(settingsPreferences.getString("COUNTRY_ID", "")));
            String country = countryObject.getString("nombre");

            SparseArray<JSONObject> cities = ((ClickDeliveryApplication) getApplicationContext()).getCitiesByCountry()
                    .get(settingsPreferences.getString("COUNTRY_ID", ""));
            JSONObject cityObject = cities.get(Integer.valueOf(settingsPreferences.getString("CITY_ID", "")));
            String city = cityObject.getString("nombre");

            final String currentCoordinates = settingsPreferences.getString("gps", "");

            final ParamMap successParams = new ParamMap();
            final ParamMap failureParams = new ParamMap();

            // add params, is the same for failure and success tracking
            successParams.put(EventParam.LOGIN_TYPE, getString(R.string.facebook));
            failureParams.put(EventParam.LOGIN_TYPE, getString(R.string.facebook));

            AdjustTracker.trackAppEventWithCallbacks(this, "ADJUST_FACEBOOK_LOGIN_EVENT_TOKEN" , country, city, currentCoordinates, successParams, failureParams);

            success = true;
        } catch (final Exception e) {
            Logger.debug("LOG DELIVERY" , "Adjust error: " + e.getMessage());
            e.getStackTrace();
            success = false;
        }
        return success;

    }
}
