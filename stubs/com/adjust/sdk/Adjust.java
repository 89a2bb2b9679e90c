// Stand-in for the Adjust SDK 3 Adjust: a tracking service, so a plain stand-in that only logs
// what it is given.
package com.adjust.sdk;

import android.app.Activity;
import android.util.Log;

public class Adjust {

    private static final String TAG = "Adjust";

    public static void onResume(Activity activity) {
        Log.d(TAG, "resume " + activity.getClass().getSimpleName());
    }

    public static void onPause() {
        Log.d(TAG, "pause");
    }

    public static void trackEvent(String eventToken) {
        Log.d(TAG, "event " + eventToken);
    }

    static void sendReferrer(String referrer) {
        Log.d(TAG, "install referrer " + referrer);
    }
}
