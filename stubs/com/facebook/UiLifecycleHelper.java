// Stand-in for the Facebook Android SDK 3 UiLifecycleHelper: while its activity is resumed, its
// status callback hears a session opened by a LoginButton of that activity. Sign-in finishes in
// the button's click, so there is no login activity result or saved state to handle.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UiLifecycleHelper {

    final Activity activity;
    final Session.StatusCallback callback;

    public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
        if (!Session.resumedHelpers.contains(this)) {
            Session.resumedHelpers.add(this);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onPause() {
        Session.resumedHelpers.remove(this);
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onDestroy() {
        Session.resumedHelpers.remove(this);
    }
}
