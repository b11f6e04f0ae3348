package com.mivirel.android.domiciliosbogota.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.mivirel.android.domiciliosbogota.screen.ScreenName;
import com.mivirel.android.domiciliosbogota.tasks.RememberPasswordTask;
import com.mivirel.android.peru.R;

import org.json.JSONObject;

/**
 * Opened from the login dialog: asks for the account's e-mail and sends the password reminder
 * request (recordar_password). A sent reminder closes the screen; a refusal shows the server's
 * message.
 */
public class RememberPasswordActivity extends CheckoutBaseActivity implements View.OnClickListener {

	private EditText emailText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_remember_password);

		emailText = (EditText) findViewById(R.id.txt_remember_email);
		findViewById(R.id.but_remember_password).setOnClickListener(this);
	}

	@Override
	protected ScreenName getScreenName() {
		return ScreenName.remember_password;
	}

	@Override
	public void onClick(View v) {
		// An invalid address gets the field error and nothing is sent.
		if (validateEmail(emailText)) {
			progressDialog.show();
			new RememberPasswordTask(this).execute(emailText.getText().toString().trim());
		}
	}

	@Override
	public void onDataChanged(Object result, String method, int status) {
		if (method.equalsIgnoreCase("recordar_password")) {
			progressDialog.dismiss();
			if (status == 1) {
				Toast.makeText(this, R.string.msg_remember_password_sent, Toast.LENGTH_LONG).show();
				finish();
			} else {
				String msg = ((JSONObject) result).optString("msg", "");
				Toast.makeText(this, msg.isEmpty() ? getString(R.string.msg_remember_password_error) : msg,
						Toast.LENGTH_LONG).show();
			}
		}
	}
}
