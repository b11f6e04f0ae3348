/*
 * Login dialog offering account login, guest continuation, terms and policy links, and Facebook
 * login. Most clicks are forwarded, together with the current terms checkbox state, to the hosting
 * AbstractLoginActivity's onButtonClicked, which decides what each view id means. Facebook login
 * runs through a LoginButton bound to this fragment and a CallbackManager made in onCreate.
 * onActivityResult feeds results into that manager, which then calls onSuccess, onCancel or
 * onError. On success, the token and user id are stored in the activity's settings preferences
 * before the Facebook button id is reported.
 */
package com.mivirel.android.domiciliosbogota.ui.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.TextView;

import com.mivirel.android.domiciliosbogota.ui.AbstractLoginActivity;
import com.mivirel.android.domiciliosbogota.util.Logger;
import com.mivirel.android.peru.R;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;

public class LoginAccountDialog extends DialogFragment implements OnClickListener,
		OnCheckedChangeListener, FacebookCallback<LoginResult> {

	View rootView;
	CallbackManager callbackManager;
	LoginButton facebookButton;

	/**
	 * Mirrors the terms checkbox. It starts false and changes only in onCheckedChanged; every
	 * forwarded click carries its current value.
	 */
	private boolean termsAccepted = false;
	String loginSource = "";


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The manager is created here so it exists before onCreateView registers it and before any
		// result reaches onActivityResult.
		callbackManager = CallbackManager.Factory.create();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

		getDialog().getWindow().setBackgroundDrawable(
				new ColorDrawable(Color.TRANSPARENT));
		getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;


		getDialog().setCancelable(true);

		rootView = inflater.inflate(R.layout.fragment_dialog_login_account,
				container);

		rootView.findViewById(R.id.but_facebook_login).setOnClickListener(this);
		rootView.findViewById(R.id.but_account_login).setOnClickListener(this);
		rootView.findViewById(R.id.lab_remember_password).setOnClickListener(
				this);
		rootView.findViewById(R.id.but_account_continue_guest)
				.setOnClickListener(this);
		rootView.findViewById(R.id.but_account_continue_guest)
				.setOnClickListener(this);

		((CheckBox) rootView.findViewById(R.id.check_box_terms))
				.setOnCheckedChangeListener(this);
		((CheckBox) rootView.findViewById(R.id.check_box_terms))
				.setButtonDrawable(R.drawable.custom_checkbox);

		rootView.findViewById(R.id.text_terms_link).setOnClickListener(this);
		rootView.findViewById(R.id.text_policy_data).setOnClickListener(this);


		//Login Facebook
		facebookButton = (LoginButton) rootView.findViewById(R.id.login_fb_button);
		// Binding the button to this fragment makes the Facebook login result arrive in this
		// fragment's onActivityResult.
		facebookButton.setFragment(this);
		facebookButton.setReadPermissions("email");
		LoginManager.getInstance().registerCallback(callbackManager,this);

		// The counter defaults to 3 when absent, and at 3 or more nothing changes. Below 3 it is
		// raised by one, the guest option is shown, and the texts are enlarged; a stored 1 becomes
		// 2.
		int showLoginTimes = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE).getInt("COUNT_SHOW_FORCED_LOGIN",3);
		if(showLoginTimes < 3){
			// commit writes synchronously, so the raised count is stored before the view is
			// returned.
			getActivity().getSharedPreferences("settings",Context.MODE_PRIVATE).edit().putInt("COUNT_SHOW_FORCED_LOGIN",showLoginTimes +1).commit();
			rootView.findViewById(R.id.but_account_continue_guest).setVisibility(View.VISIBLE);
			((TextView) rootView.findViewById(R.id.lab_login)).setText(getResources().getString(R.string.msg_login_from_update));
			((TextView) rootView.findViewById(R.id.lab_remember_password)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			((TextView) rootView.findViewById(R.id.lab_login)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);

		}

		return rootView;
	}

	@Override
	public void onClick(View view) {
		((AbstractLoginActivity) getActivity()).onButtonClicked(view.getId(), termsAccepted);
	}

	@Override
	public void onCheckedChanged(CompoundButton button, boolean isChecked) {
		switch (button.getId()) {
		case R.id.check_box_terms:
			termsAccepted = isChecked;
			break;
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
	}


	@Override
	public void onSuccess(LoginResult loginResult) {
		handleLoginResult(loginResult);
	}

    public void handleLoginResult(LoginResult loginResult) {
        Logger.debug("LOG DELIVERY", "success access token FB received");
        // The user id comes from the SDK's current access token, while the token string comes from
        // loginResult.
        Logger.debug("LOG DELIVERY", "success access token UserID: " + AccessToken.getCurrentAccessToken().getUserId());
        ((AbstractLoginActivity) getActivity()).settingsPreferences.edit().putString("facebook_token", loginResult.getAccessToken().getToken()).putString("facebook_userid", AccessToken.getCurrentAccessToken().getUserId()).apply();
        ((AbstractLoginActivity) getActivity()).onButtonClicked(facebookButton.getId(), termsAccepted);
    }

    @Override
    public void onCancel() {
        Logger.debug("LOG DELIVERY", "cancelled FB Login");
    }

    @Override
    public void onError(FacebookException e) {
        Logger.debug("LOG DELIVERY", "Facebook login error");
        e.printStackTrace();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forwarding, the Facebook callbacks registered in onCreateView would never
        // fire.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }
}
