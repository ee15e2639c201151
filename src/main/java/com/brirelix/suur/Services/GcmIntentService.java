package com.brirelix.suur.Services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.brirelix.suur.Activities.MainTabbedActivity;
import com.brirelix.suur.R;
import com.brirelix.suur.Receivers.GcmBroadcastReceiver;
import com.brirelix.suur.SuurApplication;
import com.brirelix.suur.utils.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class GcmIntentService extends IntentService {

    public static final int NOTIFICATION_ID = 2;
    NotificationCompat.Builder builder;

    public GcmIntentService() {
        super("GcmIntentService");
    }
    public static final String TAG = "GCM Demo";

    private NotificationManager mNotificationManager;

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        // A message with no extras is dropped without a notification.
        if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
                /*
                 * Filter messages based on message type; any message types not
                 * handled here are ignored.
                 **/
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                sendNotification("Send error: " + extras.toString(), "", "", "");
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                sendNotification("Deleted messages on server: " + extras.toString(), "", "", "");
                // If it's a regular GCM message, do some work.
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                // This loop represents the service doing some work.
                for (int i = 0; i < 5; i++) {
                    Log.i(TAG, "Working... " + (i + 1)
                            + "/5 @ " + SystemClock.elapsedRealtime());
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                    }
                }

                // The "data" extra is parsed as a JSON object with "alert", "0", "title" and
                // "image". If any key is missing, a JSONException is thrown and no notification
                // is shown.
                String extrasString = extras.getString("data", "");
                try {
                    JSONObject extrasJson = new JSONObject(extrasString);
                    Log.i(TAG, "Completed work @ " + SystemClock.elapsedRealtime());
                    // The "0" value is passed on as the URL that is opened when the notification
                    // is tapped.
                    sendNotification(extrasJson.getString("alert"), extrasJson.getString("0"), extrasJson.getString("title"), extrasJson.getString("image"));
                    Log.i(TAG, "Received: " + extras.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    // Put the message into a notification and post it.
    private void sendNotification(String msg, String url, String title, String image) {
        sendNotification(msg, url, title, image, null);
    }

    /**
     * This is called again from the image callback with a loaded bitmap, so the image branch runs
     * at most once per message.
     */
    private void sendNotification(final String msg, final String suurUrl, final String title, final String imageUrl, Bitmap icon) {
        mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent intent = new Intent(this, MainTabbedActivity.class);
        // The "url" extra is set only when a URL is present. Because of FLAG_UPDATE_CURRENT, a
        // later notification replaces the extras of the existing pending intent.
        if (suurUrl != null && !suurUrl.isEmpty()) {
            intent.putExtra("url", suurUrl);
        }
        intent.setAction("com.suur.brirelix.notification");

        // A fixed request code of 0 means every notification shares one PendingIntent.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);

        if (icon == null) {
            if (!StringUtil.isNullOrEmpty(imageUrl)) {
                AQuery aq = new AQuery(SuurApplication.getContext());
                icon = aq.getCachedImage(imageUrl);

                // If the image is not cached, it is fetched and the notification is posted from
                // the callback. If the download fails, it is posted with the launcher icon.
                if (icon == null) {
                    // Load the image asynchronously and post the notification once it arrives
                    aq.ajax(imageUrl, Bitmap.class, new AjaxCallback<Bitmap>() {
                        @Override
                        public void callback(String url, Bitmap object, AjaxStatus status) {
                            sendNotification(msg, suurUrl, title, imageUrl, object != null ? object
                                    : BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher));
                        }
                    });
                    return;
                }
            }
            else {
                // The launcher icon is the large icon only when no image URL is given.
                icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
            }
        }

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_notification)
                .setLargeIcon(icon)
                .setContentTitle(StringUtil.isNullOrEmpty(title) ? "Suur" : title)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                .setContentText(msg);

        mBuilder.setColor(getResources().getColor(R.color.Suur));
        mBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
        mBuilder.setContentIntent(contentIntent);
        // A fixed ID means each new notification replaces the previous one instead of stacking.
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }
}
