/*
 * Base class for the app's activities, adding two app-wide reactions to each screen. From onCreate
 * to onDestroy it keeps a listener registered with BackgroundManager; when the app returns to the
 * foreground with a user logged in, the listener asks ServerApi to refresh the login. While the
 * activity is resumed, it registers a receiver for the package-scoped NOTIFICATION_RECEIVED
 * broadcast, which stops the broadcast and fetches messages when the extras carry a thread id. It
 * also wraps the base context for Calligraphy.
 */
package com.daltetix.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.daltetix.NicheApplication;
import com.daltetix.apis.ServerApi;
import com.daltetix.objects.ProfileItem;
import com.daltetix.utils.BackgroundManager;
import com.daltetix.utils.TrackingManager;

import timber.log.Timber;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class BaseActivity extends FragmentActivity {

    /**
     * Kept in a field so the same instance is passed to addListener in onCreate and to
     * removeListener in onDestroy.
     */
    BackgroundManager.Listener appStateListener = new BackgroundManager.Listener() {
        @Override public void onBecameForeground() {
            Timber.d("App went to foreground");
            ProfileItem user = ((NicheApplication) getApplication()).getCurrentUser();
            // Nothing to refresh while no user is logged in
            if (user != null) {
                ServerApi serverApi = NicheApplication.getServerApiInstance();
                serverApi.refreshLogin(BaseActivity.this, user.md5);
            }
        }

        @Override public void onBecameBackground() {
            Timber.d("App went to background");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Balanced by removeListener in onDestroy, so a destroyed activity's listener is taken
        // back off the BackgroundManager.
        BackgroundManager.get().addListener(appStateListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BackgroundManager.get().removeListener(appStateListener);

    }

    @Override
    protected void onResume() {
        super.onResume();
        TrackingManager.trackActivityResume(this);
        // Registration here and unregistration in onPause must stay paired, because
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered.
        IntentFilter filter = new IntentFilter();
        filter.addAction(getApplicationContext().getPackageName() + ".NOTIFICATION_RECEIVED");
        // For ordered broadcasts, higher priority receivers run first, so this one runs before
        // receivers left at the default priority of 0.
        filter.setPriority(2);
        registerReceiver(notificationReceiver, filter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        TrackingManager.trackActivityPause(this);
        unregisterReceiver(notificationReceiver);
    }

    private BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            // Called before any check, so an ordered broadcast is stopped for lower priority
            // receivers even when its extras turn out empty.
            abortBroadcast();
            Bundle extras = intent.getExtras();
            String thisPackage = context.getApplicationContext().getPackageName();

            if (intent.getAction().equals(thisPackage + ".NOTIFICATION_RECEIVED") && extras != null && !extras.isEmpty()) {
                Timber.d("GCM PUSH - IN APP, GOT EXTRAS: %s", extras.toString());
                String msgId = extras.getString("thread_id");
                // The thread id only triggers the fetch; getMessages takes no argument, so the id
                // itself is not passed on.
                if (msgId != null && !"".equals(msgId)) {
                    ProfileItem user = ((NicheApplication) getApplication()).getCurrentUser();
                    if (user != null) {
                        ServerApi serverApi = NicheApplication.getServerApiInstance();
                        serverApi.getMessages();
                    }
                }
            }

        }
    };

    @Override
    protected void attachBaseContext(Context newBase) {
        // Layouts inflated through this context go through Calligraphy's font handling.
        super.attachBaseContext(new CalligraphyContextWrapper(newBase));
    }
}
