/*
 * Turns push messages delivered through Google Cloud Messaging into a single system notification.
 * onHandleIntent runs on the IntentService worker thread and passes send-error, deleted and normal
 * message intents with non-empty extras to showNotification. It then releases the wake lock taken
 * by the broadcast receiver that started the service. showNotification parses the JSON in the
 * "response" extra, picks the text and target activity from the feedback key or the estado_id
 * code, and posts the result under notification id 1. The shouldNotify field is shared between
 * those steps and is reset at the start of each push.
 */
package com.mivirel.android.domiciliosbogota.gcm;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.mivirel.android.domiciliosbogota.ui.OrderDelayActivity;
import com.mivirel.android.domiciliosbogota.ui.SplashScreenActivity;
import com.mivirel.android.domiciliosbogota.util.DeliveryUtils;
import com.mivirel.android.domiciliosbogota.util.Logger;
import com.mivirel.android.peru.R;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import org.json.JSONObject;

public class GcmIntentService extends IntentService {
    private NotificationManager notificationManager;
    private String tag = "GCM Service";
    /**
     * Set again for each push; only a guest's feedback push turns it off.
     */
    private boolean shouldNotify = true;


    /**
     * The string passed to super names the worker thread that IntentService creates.
     */
    public GcmIntentService() {
        super("GcmIntentServiceNew");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);
        // An empty bundle skips all handling but still reaches the wake lock release below. The
        // three recognised message types are handled alike, and any other type posts nothing.
        if (!extras.isEmpty()) {
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                Logger.debug(tag, "Send error: " + extras.toString());
                showNotification(extras);

            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                Logger.debug(tag, "Deleted messages on server: " + extras.toString());
                showNotification(extras);

            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                Logger.debug(tag, "Received: " + extras.toString());
                showNotification(extras);
            }
        }
        // Reached after every branch, so the wake lock held for this intent is released even when
        // nothing was shown. showNotification catches its own exceptions, so it cannot skip this
        // call.
        WakefulBroadcastReceiver.completeWakefulIntent(intent);
    }

    /**
     * Builds and posts the notification for one push from the JSON string under "response".
     * Missing or malformed JSON, or a missing required key, lands in the catch block and nothing
     * is posted. The defaults are a splash-screen intent and empty text, which each branch below
     * overrides.
     */
    private void showNotification(Bundle data) {
        String jsonStr = data.getString("response");
        // Reset for each push so that a suppressed guest feedback push does not silence the next
        // push handled by this same service instance.
        this.shouldNotify = true;
        this.notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        int id = getNotificationIcon();
        Logger.debug(tag, "notificaition data: " + jsonStr);
        try {
            JSONObject jsonResult = JSONObjectInstrumentation.init(jsonStr);
            String msg = "";

            Intent intent = new Intent(GcmIntentService.this, SplashScreenActivity.class);
            // getString throws when estado_id is absent, so every payload, feedback ones included,
            // must carry that key or it is discarded.
            Logger.debug(tag, "notificaition data state: " + jsonResult.getString("estado_id").trim());

            // A non-null feedback key takes priority over estado_id: the tap opens the splash
            // screen flagged with isfeedback, and the text comes from a string resource.
            if (!jsonResult.isNull("feedback")) {
                intent = new Intent();
                intent.putExtra("isfeedback", true);
                msg = getResources().getString(R.string.text_push_tell_us);

                SharedPreferences settings = getSharedPreferences("settings", MODE_PRIVATE);
                // Defaults to true, so a user whose flag was never stored counts as a guest and
                // gets no feedback notification.
                boolean isGuest = settings.getBoolean("IS_GUEST", true);
                if (isGuest) {
                    this.shouldNotify = false;
                }
                intent.setClass(GcmIntentService.this, SplashScreenActivity.class);

            } else {
                // Codes are compared after trim and ignoring case, so " 2 " matches "2". Codes 2
                // and 4 open the order delay screen; 10, 11, 22 and 99 open the splash screen; 0
                // ends without a notification. Any other code keeps the default splash intent with
                // empty text.
                if (jsonResult.getString("estado_id").trim().equalsIgnoreCase("2")) {
                    msg = jsonResult.getString("alert");
                    // Verificar cual interfaz llamar.
                    intent = new Intent(GcmIntentService.this, OrderDelayActivity.class);

                } else if (jsonResult.getString("estado_id").trim().equalsIgnoreCase("4")) {
                    // When the establishment name is present, the text is the rejected-by string,
                    // a space and the name; otherwise it is the plain rejected string.
                    if (!jsonResult.isNull("establecimiento")) {
                        msg = this.getResources().getString(R.string.text_push_rejected_by) + " " + jsonResult.getString("establecimiento");
                    } else {
                        msg = this.getResources().getString(R.string.text_push_rejected);
                    }
                    // Verificar cual interfaz llamar.
                    intent = new Intent(GcmIntentService.this, OrderDelayActivity.class);

                } else if (jsonResult.getString("estado_id").trim().equalsIgnoreCase("99")) {
                    intent = new Intent(GcmIntentService.this, SplashScreenActivity.class);
                    msg = jsonResult.getString("msg");

                } else if (jsonResult.getString("estado_id").trim().equalsIgnoreCase("10")) {

                    // optString returns "" when deep_link is missing, so only a non-empty link is
                    // attached as the intent's data URI.
                    String deepLink = jsonResult.optString("deep_link", "");
                    Logger.debug("Debug data push", deepLink);


                    intent = new Intent(GcmIntentService.this, SplashScreenActivity.class);

                    if (!deepLink.isEmpty()) {
                        intent.setData(Uri.parse(deepLink));
                    }
                    msg = jsonResult.getString("msg");
                } else if (jsonResult.getString("estado_id").trim().equalsIgnoreCase("11")) {

                    intent = new Intent();
                    // A chat push must carry numero_orden, because getString throws otherwise and
                    // the push is discarded.
                    intent.putExtra("numero_orden", jsonResult.getString("numero_orden"));
                    intent.putExtra("isChat", true);
                    intent.setClass(GcmIntentService.this, SplashScreenActivity.class);

                    msg = jsonResult.getString("msg");
                } else if (jsonResult.getString("estado_id").trim().equalsIgnoreCase("22")) {

                    intent = new Intent();
                    intent.setClass(GcmIntentService.this, SplashScreenActivity.class);
                    msg = jsonResult.getString("msg");
                } else if (jsonResult.getString("estado_id").trim().equalsIgnoreCase("0")) {
                    // Code 0 returns before any notification is built.
                    return;
                }
            }

            Logger.debug(tag, "notificaition data 2: " + jsonStr);
            // The whole raw JSON travels under "message", and isPush marks the launch as coming
            // from a notification, so the opened activity can parse the payload itself.
            intent.putExtra("message", jsonStr);
            intent.putExtra("isPush", true);
            Logger.debug(tag, "notificaition data 3: " + intent.getExtras().getString("message"));
            PendingIntent pendingIntent = PendingIntent.getActivity(GcmIntentService.this, 0, intent, Intent.FLAG_ACTIVITY_NEW_TASK);
            Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            // BigTextStyle shows the full message when the notification is expanded, while the
            // content text gives the collapsed line. Auto-cancel removes the notification once
            // tapped, and the default notification ringtone plays.
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(GcmIntentService.this).setSmallIcon(id).setLargeIcon(BitmapFactoryInstrumentation.decodeResource(this.getResources(), R.drawable.icon)).setContentTitle(DeliveryUtils.getAppName(getResources())).setStyle(new NotificationCompat.BigTextStyle().bigText(msg)).setContentText(msg).setAutoCancel(true).setSound(uri);
            // Notification categories exist only from API 21, so the category is set only there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                mBuilder.setCategory("msg");
            // The same pending intent serves as both the tap action and the full-screen intent.
            mBuilder.setContentIntent(pendingIntent).setContentText(msg).setFullScreenIntent(pendingIntent, true);

            if (shouldNotify) {
                // Because the id is fixed at 1, each new push replaces the one still showing
                // instead of stacking.
                notificationManager.notify(1, mBuilder.build());
            }
        } catch (Exception e) {
            Logger.debug(tag, "Exception in push notifiaction!");
            e.printStackTrace();
        }
    }

    /**
     * Returns the drawable used as the small icon: ic_notification_recibido from API 21 upward,
     * and app_nav_icon below that.
     */
    public int getNotificationIcon() {
        boolean useWhiteIcon = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        return useWhiteIcon ? R.drawable.ic_notification_recibido : R.drawable.app_nav_icon;
    }





}
