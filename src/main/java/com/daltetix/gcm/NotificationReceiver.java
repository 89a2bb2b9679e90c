/*
 * Turns the ordered NOTIFICATION_RECEIVED broadcast from GcmIntentService into a status-bar
 * notification, picking the kind from the push's "type" extra. Type "1" asks the server API for
 * messages and builds a notification that opens MainActivity on the messages route. Type "4"
 * builds a plain notification showing the "message" extra. Types "2" and "3", unknown or missing
 * types, a different action and empty extras all post nothing.
 */
package com.daltetix.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.daltetix.MainActivity;
import com.daltetix.NicheApplication;
import com.daltetix.R;

import timber.log.Timber;

public class NotificationReceiver extends BroadcastReceiver {

    /**
     * Both kinds of notification are posted under this one id, so each new notification replaces
     * the one this receiver posted before.
     */
    public static final int NOTIFICATION_ID = 1;

    public NotificationReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Aborting stops the ordered broadcast from reaching any lower-priority receiver, whatever
        // branch runs afterwards.
        this.abortBroadcast();

        final Bundle extras = intent.getExtras();
        final Context applicationContext = context.getApplicationContext();
        final String packageName = applicationContext.getPackageName();

        NotificationCompat.Builder notificationBuilder = null;

        // time-based request code so each pending intent gets its own request code
        final int requestId = (int) System.currentTimeMillis();

        // Any other action leaves the builder null, so nothing is posted.
        if (intent.getAction().equals(packageName + ".NOTIFICATION_RECEIVED")) {
            if (!extras.isEmpty()) { //has effect of unparcelling Bundle
                Timber.d("GCM PUSH - OUT OF APP, GOT EXTRAS: %s", extras.toString());

                //Notif types: 1-message, 2-newfriend, 3-popupnotice, 4-basic
                String notifType = extras.getString("type", "-1");

                // Formatting with "%s" yields the app name string unchanged; both notification
                // kinds use it as their title.
                String contentTitle = String.format("%s", applicationContext.getString
                        (R.string.app_name));
                String contentText = "";

                if ("1".equals(notifType)) {
                    // Starts a message fetch through the shared server API instance. The call's
                    // return value is not used here, and the notification is built right after it.
                    NicheApplication.getServerApiInstance().getMessages();

                    Intent messagesIntent = new Intent(applicationContext, MainActivity.class);
                    // SINGLE_TOP with CLEAR_TOP brings back an existing MainActivity instead of
                    // stacking a new one; the route extra tells it which screen to show.
                    messagesIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                            Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    messagesIntent.putExtras(extras);
                    messagesIntent.putExtra("route", "messages");

                    // A push with username "user1" and message "hi" gives "user1: hi"; a missing
                    // extra is formatted as the text "null".
                    contentText = String.format("%s: %s", extras.getString("username"),
                            extras.getString("message"));

                    // The time-based request code keeps this PendingIntent separate from earlier
                    // ones, and FLAG_UPDATE_CURRENT refreshes the extras if one matches. The
                    // vibrate pattern means no delay, then 750 ms on and 750 ms off, and the LED
                    // blinks the same 750/750 ms in the daltetix_blue colour. Auto-cancel removes
                    // the notification when tapped.
                    notificationBuilder = new NotificationCompat.Builder(applicationContext).
                            setSmallIcon(R.drawable.icon).
                            setContentTitle(contentTitle).
                            setContentText(contentText).
                            setTicker(String.format("%s", contentText)).
                            setContentIntent(PendingIntent.getActivity(applicationContext,
                                    requestId, messagesIntent, PendingIntent.FLAG_UPDATE_CURRENT)).
                            setGroup("notification_message").
                            setVibrate(new long[]{0, 750, 750}).
                            setLights(applicationContext.getResources().getColor(R.color
                                    .daltetix_blue), 750, 750).
                            setAutoCancel(true);
                } else if ("2".equals(notifType)) {
                    // The builder stays null here, so no notification is shown for this type.
                    Timber.d("Friend request alerts not yet supported.");
                } else if ("3".equals(notifType)) {
                    Timber.d("Popup alerts not yet supported.");
                } else if ("4".equals(notifType)) {
                    Intent basicIntent = new Intent(applicationContext, MainActivity.class);
                    basicIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                            Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // The default "" means a push without "message" still builds, with empty text.
                    // The ticker here shows the title, not the message.
                    contentText = extras.getString("message", "");

                    notificationBuilder = new NotificationCompat.Builder(applicationContext).
                            setSmallIcon(R.drawable.icon).
                            setContentTitle(contentTitle).
                            setContentText(contentText).
                            setTicker(contentTitle).
                            setContentIntent(PendingIntent.getActivity(applicationContext,
                                    requestId, basicIntent, PendingIntent.FLAG_UPDATE_CURRENT)).
                            setAutoCancel(true);
                } else {
                    // This branch also catches pushes with no "type" extra, since those read as
                    // the default "-1".
                    Timber.e("Unknown notification type.");
                }
            }
        }

        // The builder is only non-null after branch "1" or "4" ran.
        if (notificationBuilder != null) {
            Notification notification = notificationBuilder.build();
            NotificationManager notificationManager = (NotificationManager)
                    applicationContext.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(NOTIFICATION_ID, notification);
        }
    }
}
