// Stand-in for the Flurry Analytics FlurryAgent: a tracking service, so a plain stand-in that
// only logs what it is given, while its log is enabled.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public class FlurryAgent {

    private static boolean logEnabled = true;

    public static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    public static void init(Context context, String apiKey) {
        log("init " + apiKey);
    }

    public static void logEvent(String eventId) {
        log("event " + eventId);
    }

    public static void setLocation(float latitude, float longitude) {
        log("location " + latitude + "," + longitude);
    }

    private static void log(String message) {
        if (logEnabled) {
            Log.d("FlurryAgent", message);
        }
    }
}
