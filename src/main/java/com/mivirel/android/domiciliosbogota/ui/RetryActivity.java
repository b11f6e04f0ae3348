/*
 * Shows an error message from the "msg" extra, using a default string when that extra is empty,
 * and keeps the layout text when it is absent. The retry button relaunches the app's launch
 * activity with CLEAR_TOP.
 */
package com.mivirel.android.domiciliosbogota.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.mivirel.android.domiciliosbogota.screen.ScreenName;
import com.mivirel.android.peru.R;

public class RetryActivity extends CheckoutBaseActivity implements OnClickListener {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_retry);

		if(getIntent().getExtras() != null && getIntent().getExtras().getString("msg") != null) {
			// An empty message is replaced by the default retry text, while a null one never
			// reaches here.
			String mensaje = getIntent().getExtras().getString("msg").isEmpty() ? getString(R.string.msg_error_retry_default) : getIntent().getExtras().getString("msg");
			((TextView) findViewById(R.id.text_error_retry)).setText(mensaje);
		}

		findViewById(R.id.retry_button).setOnClickListener(this);
	}

	@Override
	protected ScreenName getScreenName() {
		return null;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.retry_button:
				Context context = getBaseContext();
				PackageManager packageManager = context.getPackageManager();
				// Uses this package's own launch intent, so a retry restarts from the entry
				// screen. CLEAR_TOP removes activities above it if it is already in the task.
				Intent intent = packageManager.getLaunchIntentForPackage(context.getPackageName());
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				break;

			default:
				break;
		}
	}
}
