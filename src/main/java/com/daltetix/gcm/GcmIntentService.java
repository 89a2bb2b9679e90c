/*
 * Handles each push that GcmBroadcastReceiver starts, on the IntentService worker thread. A push
 * with extras is dropped unless a user is logged in and its "my_duid" extra equals that user's
 * duid. Send-error and deleted pushes are only logged, while ordinary messages are passed on as an
 * ordered NOTIFICATION_RECEIVED broadcast, the action NotificationReceiver checks for. Every
 * return path hands the intent to GcmBroadcastReceiver.completeWakefulIntent.
 */
package com.daltetix.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.daltetix.NicheApplication;
import com.daltetix.objects.ProfileItem;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import timber.log.Timber;

public class GcmIntentService extends IntentService {

    public GcmIntentService() {
        // The name passed to IntentService becomes the name of its worker thread.
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Timber.d("GCM PUSH - IN INTENT SERVICE");

        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The type is worked out before the user checks but used only after them; a value matching
        // none of the three constants below just falls through to the final completeWakefulIntent.
        String messageType = gcm.getMessageType(intent);

        if (!extras.isEmpty()) {
            ProfileItem user = ((NicheApplication) getApplication()).getCurrentUser();
            // With no logged-in user there is no duid to compare against, so the push is released
            // without further work.
            if (user == null) {
                Timber.d("GCM DELIVERY ERROR - NO USER LOGGED IN");
                GcmBroadcastReceiver.completeWakefulIntent(intent);
                return;
            }
            String gcmDuid = extras.getString("my_duid");
            String appDuid = user.duid;
            // Both ids must be present and equal: a push carrying "abc" while the logged-in user's
            // duid is "xyz" is dropped, as is a push with no "my_duid" extra.
            if (gcmDuid == null || appDuid == null || !gcmDuid.equals(appDuid)) {
                Timber.d("GCM DELIVERY ERROR - DUID MISMATCH: %s != %s - ABORTING NOTIFICATION", gcmDuid, appDuid);
                GcmBroadcastReceiver.completeWakefulIntent(intent);
                return;
            }

            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                Timber.d("GCM ERROR: %s", extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                Timber.d("GCM DELETED: %s", extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                Timber.d("GCM MESSAGE: %s", extras.toString());

                // The action is the package name plus a suffix: for a package named
                // com.example.app it is "com.example.app.NOTIFICATION_RECEIVED". setPackage then
                // limits delivery to this app's own receivers.
                Intent notificationIntent = new Intent(getApplicationContext()
                        .getPackageName() + ".NOTIFICATION_RECEIVED");
                notificationIntent.setPackage(getApplicationContext().getPackageName());
                // Copies every extra of the push ("type", "username", "message" and the rest) so
                // the receiver can read them unchanged.
                notificationIntent.putExtras(intent);
                // Ordered delivery is needed because NotificationReceiver calls abortBroadcast,
                // which only works on ordered broadcasts; the null permission puts no permission
                // requirement on receivers.
                sendOrderedBroadcast(notificationIntent, null);
            }
        }
        // Reached for empty extras and for all three message types after the duid checks pass.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }
}
