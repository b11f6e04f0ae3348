/*
 * Generic dialog with a title, a message and up to three buttons, filled in through setters before
 * it is shown. Each view whose text is empty stays hidden. The texts live in fields and are saved
 * in instance state, so a rebuilt dialog shows the same content. A click is reported to the
 * hosting activity through Listener with this fragment's tag, and the dialog then dismisses. The
 * int setters resolve string resources through deliveryActivity, so that field must be set first,
 * either by setDeliveryActivity or by onAttach.
 */
package com.mivirel.android.domiciliosbogota.ui.dialogs;

import android.content.Context;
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
import com.mivirel.android.peru.R;

public class AlertMessageDialog extends DialogFragment implements OnClickListener {

	View rootView;

	private TextView titleView;
	private TextView messageView;

	private Button confirmButton;
	private Button cancelButton;
	private Button neutralButton;

	private String titleText = "";
	private String messageText = "";
	private String confirmText = "";
	private String cancelText = "";
	private String neutralText = "";
	/**
	 * Set in onAttach and cleared in onDetach. setDeliveryActivity lets a caller provide it before
	 * the fragment is attached, which the resource-id setters need.
	 */
	public CheckoutBaseActivity deliveryActivity;

	/**
	 * The hosting activity must implement this, because onClick casts getActivity() to it. The tag
	 * tells the host which dialog the click came from.
	 */
	public interface Listener {
		void onConfirmTag(String tag);

		void onCancelTag(String tag);

		void onNeutralTag(String tag);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The attaching context must be a CheckoutBaseActivity, or this cast fails.
		deliveryActivity = (CheckoutBaseActivity)context;
	}

	public void setDeliveryActivity(CheckoutBaseActivity activity){
		deliveryActivity = activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		deliveryActivity = null;
	}

	public AlertMessageDialog() {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A dialog rebuilt from state (rotation, process death) gets back the texts saved below.
		if (savedInstanceState != null) {
			titleText = savedInstanceState.getString("titleText", "");
			messageText = savedInstanceState.getString("messageText", "");
			confirmText = savedInstanceState.getString("confirmText", "");
			cancelText = savedInstanceState.getString("cancelText", "");
			neutralText = savedInstanceState.getString("neutralText", "");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("titleText", titleText);
		outState.putString("messageText", messageText);
		outState.putString("confirmText", confirmText);
		outState.putString("cancelText", cancelText);
		outState.putString("neutralText", neutralText);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

		getDialog().getWindow().setBackgroundDrawable(
				new ColorDrawable(Color.TRANSPARENT));
		getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;

		// Back or an outside touch cancels without any Listener call, because onCancel only calls
		// super.
		getDialog().setCancelable(true);

		rootView = inflater.inflate(R.layout.fragment_dialog_alert_delivery,
				container);

		titleView = (TextView) rootView.findViewById(R.id.title_alert);
		messageView = (TextView) rootView.findViewById(R.id.text_sure_alert);

		confirmButton = (Button) rootView.findViewById(R.id.but_confirm_alert);
		cancelButton = (Button) rootView.findViewById(R.id.but_cancel_alert);
		neutralButton = (Button) rootView.findViewById(R.id.but_neutral_alert);

		// Everything starts hidden, and only views with non-empty text are shown below. For
		// example, setting only a message and confirm text gives a one-button dialog with no
		// title.
		titleView.setVisibility(View.GONE);
		messageView.setVisibility(View.GONE);
		confirmButton.setVisibility(View.GONE);
		cancelButton.setVisibility(View.GONE);
		neutralButton.setVisibility(View.GONE);

		titleView.setText(titleText);
		messageView.setText(messageText);
		confirmButton.setText(confirmText);
		cancelButton.setText(cancelText);
		neutralButton.setText(neutralText);

		confirmButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		neutralButton.setOnClickListener(this);

		if (!titleText.isEmpty()) {
			titleView.setVisibility(View.VISIBLE);
		}

		if (!messageText.isEmpty()) {
			messageView.setVisibility(View.VISIBLE);
		}

		if (!confirmText.isEmpty()) {
			confirmButton.setVisibility(View.VISIBLE);
		}

		if (!cancelText.isEmpty()) {
			cancelButton.setVisibility(View.VISIBLE);
		}

		if (!neutralText.isEmpty()) {
			neutralButton.setVisibility(View.VISIBLE);
		}

		return rootView;
	}

	@Override
	public void onCancel(DialogInterface dialog) {

		super.onCancel(dialog);

	}

	public void setMessageText(String messageText) {
		this.messageText = messageText;
	}

	/**
	 * This overload and the int setters below read from deliveryActivity's resources, so calling
	 * them while it is null fails.
	 */
	public void setMessageText(int messageText) {
		this.messageText = deliveryActivity.getResources().getString(messageText);
	}

	public void setTitleText(int title) {
		titleText = deliveryActivity.getResources().getString(title);
	}

	public void setConfirmText(int confirm) {
		confirmText = deliveryActivity.getResources().getString(confirm);
	}

	public void setCancelText(int cancel) {
		cancelText = deliveryActivity.getResources().getString(cancel);
	}

	public void setNeutralText(int neutral) {
		neutralText = deliveryActivity.getResources().getString(neutral);
	}

	@Override
	public void onClick(View view) {

		// The cast happens before the id check, so the host must implement Listener for any click.
		Listener activity_listener = (Listener)getActivity();

		switch (view.getId()) {
			case R.id.but_confirm_alert:
				activity_listener.onConfirmTag(getTag());
				break;

			case R.id.but_cancel_alert:
				activity_listener.onCancelTag(getTag());
				break;

			case R.id.but_neutral_alert:
				activity_listener.onNeutralTag(getTag());
				break;
		}
		// The dialog dismisses after every click, once the listener has been told.
		dismiss();
	}
}
