// Stand-in for Google Play services' GoogleCloudMessaging: a plain stand-in. register returns a
// registration id made from the package name and the sender ids; getMessageType reads the
// push intent's "message_type" extra, a plain message when it has none.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;

public class GoogleCloudMessaging {

    /** A message sent to the app. */
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    /** An upstream message the app sent could not be delivered. */
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";
    /** The server deleted pending messages because there were too many. */
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context.getApplicationContext());
    }

    public String register(String... senderIds) throws IOException {
        return "gcm:" + context.getPackageName() + ":" + String.join(",", senderIds);
    }

    public String getMessageType(Intent intent) {
        String messageType = intent.getStringExtra("message_type");
        return messageType != null ? messageType : MESSAGE_TYPE_MESSAGE;
    }
}
