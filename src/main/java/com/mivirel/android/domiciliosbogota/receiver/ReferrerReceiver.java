/*
 * Handles the Play Store install-referrer broadcast. When the action matches and a "referrer"
 * extra exists, it URL-decodes the value, stores the decoded form in private "referrer"
 * preferences, forwards the intent to the analytics campaign receiver, sends a campaign-tagged
 * screen view, and finally pushes the decoded string to subscribers of the static
 * referrerObservable. Any exception is logged and swallowed, which skips whatever steps remain.
 */
package com.mivirel.android.domiciliosbogota.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mivirel.android.domiciliosbogota.ClickDeliveryApplication;
import com.mivirel.android.domiciliosbogota.util.Logger;
import com.google.android.gms.analytics.CampaignTrackingReceiver;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.net.URLDecoder;
import java.util.Observable;

public class ReferrerReceiver extends BroadcastReceiver {

	private static final String tag = ReferrerReceiver.class.getSimpleName();

	public ReferrerReceiver() {
		Logger.debug(tag, "ReferrerReceiver.ReferrerReceiver()");
	}

	/**
	 * Shared by the whole process; observers added here receive the decoded referrer string once
	 * per qualifying broadcast.
	 */
	public static final Observable referrerObservable = new ReferrerObservable();

	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.debug(tag, "ReferrerReceiver.onReceive(Context, Intent)");
		try {
			if (intent != null && intent.getAction().compareTo("com.android.vending.INSTALL_REFERRER") == 0) {
				Logger.debug("LOG DELIVERY", "action: " + intent.getAction());
				String referrer = intent.getStringExtra("referrer");
				if (referrer != null) {
					String decodedReferrer = URLDecoder.decode(referrer, "UTF-8");
					Logger.debug(tag, "ReferrerReceiver.onReceive(Context, Intent)"
							+ "\nRaw referrer: " + referrer
							+ "\nReferrer: " + decodedReferrer);

					// commit() writes synchronously, so the stored referrer is on disk before
					// observers are notified below.
					context
							.getSharedPreferences("referrer", Context.MODE_PRIVATE)
							.edit()
							.putString("referrer", decodedReferrer)
							.commit();

					// Send campaign info to analytics
					new CampaignTrackingReceiver().onReceive(context, intent);

					ClickDeliveryApplication app = (ClickDeliveryApplication) context.getApplicationContext();
					Tracker tracker = app.getTracker();
					tracker.setScreenName("ReferrerReceiver");
					// The raw, still-encoded referrer is used here, while the stored and observed
					// value is the decoded one.
					tracker.send(new HitBuilders.ScreenViewBuilder().setCampaignParamsFromUrl(referrer).build());

					referrerObservable.notifyObservers(decodedReferrer);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logger.debug(tag, e.toString());
		}
	}

	protected static class ReferrerObservable extends Observable {
		// Always report a change so every referrer reaches the observers
		@Override
		public boolean hasChanged() {
			return true;
		}
	}
}
