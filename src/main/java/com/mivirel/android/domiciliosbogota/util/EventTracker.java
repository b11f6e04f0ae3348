/*
 * Builds each event's URL on the caller's thread and queues it on one executor shared by every
 * instance, so sends run one at a time in the order they were tracked. The started flag and user
 * id are read when an event is tracked, so call start() and setUserId() first; a later user id
 * change does not affect events already queued.
 */
package com.mivirel.android.domiciliosbogota.util;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends purchase events to the event collector: one GET per event to
 * &lt;collectorHost&gt;/i with the tracking id, the user and the purchase, on a background thread.
 * Events tracked before start() are dropped; a failed send is only logged.
 */
public class EventTracker {

    private static final String TAG = "EventTracker";
    /**
     * Static and never shut down; its single thread serialises requests from all trackers.
     */
    private static final ExecutorService SENDER = Executors.newSingleThreadExecutor();

    private final String collectorHost;
    private final String trackingId;
    private final String packageName;
    private boolean started;
    private String userId = "";

    public EventTracker(Context context, String collectorHost, String trackingId) {
        this.collectorHost = collectorHost;
        this.trackingId = trackingId;
        this.packageName = context.getPackageName();
    }

    public void start() {
        started = true;
    }

    public void setUserId(String userId) {
        // Null is stored as an empty string, so events then carry an empty uid value.
        this.userId = userId == null ? "" : userId;
    }

    public void trackPurchase(String event, String platform, String orderId, float amount,
                              String extra) {
        if (!started) {
            Logger.debug(TAG, "not started, dropping " + event);
            return;
        }
        // Each value is URL-encoded by appendQueryParameter, e.g. amount 12.5f becomes amt=12.5;
        // ts is the tracking time, not the send time.
        final String url = Uri.parse(collectorHost + "/i").buildUpon()
                .appendQueryParameter("tid", trackingId)
                .appendQueryParameter("aid", packageName)
                .appendQueryParameter("uid", userId)
                .appendQueryParameter("e", event)
                .appendQueryParameter("p", platform)
                .appendQueryParameter("oid", orderId)
                .appendQueryParameter("amt", String.valueOf(amount))
                .appendQueryParameter("x", extra)
                .appendQueryParameter("ts", String.valueOf(System.currentTimeMillis()))
                .build().toString();
        SENDER.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    // A stalled collector delays the queued events behind it by up to 10 s per
                    // phase.
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    // getResponseCode() performs the request; the response body is never read.
                    Logger.debug(TAG, "sent " + url + ": " + connection.getResponseCode());
                    connection.disconnect();
                } catch (IOException e) {
                    // The event is dropped after logging; nothing retries it.
                    Logger.errorWithThrowable(TAG, "cannot send " + url, e);
                }
            }
        });
    }
}
