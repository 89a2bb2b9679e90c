package com.daltetix;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;

import com.daltetix.activities.SlideActivity;
import com.daltetix.activities.SplashActivity;
import com.daltetix.objects.ProfileItem;
import com.daltetix.utils.ConcurrentAsyncTask;
import com.daltetix.utils.Utils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

import timber.log.Timber;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Landing main page - starts the splash (if needed) or the menu activity. For push notifications
 * tries to start the corresponding activity.
 */

@SuppressLint("InlinedApi")
public class MainActivity extends FragmentActivity {

    public static final String MENU_STATE = "left";

    // Google Cloud Messaging (GCM)
    public static final String PROPERTY_REG_ID = "registration_id";
    public static final String PROPERTY_APP_VERSION = "appVersion";

    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;


    public static String unique_device_id = null;
    private GoogleCloudMessaging gcm;
    public static String gcmRegisterId;

    @Override
    public void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        this.setIntent(newIntent);

        ProfileItem user = ((NicheApplication) this.getApplication()).getCurrentUser();
        if (user == null || user.auth == null || user.auth.length() == 0) {
            // Start splash if the stored user has no auth data
            Intent actionIntent = new Intent(getApplicationContext(), SplashActivity.class);
            actionIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(actionIntent);
        } else {
            // Start slide activity for a logged in user
            Bundle incomingExtras = this.getIntent().getExtras() != null ? this.getIntent().getExtras() : new Bundle();

            // 1. get action
            String action = incomingExtras.getString("route", "");
            incomingExtras.remove("route");

            // 2. create intent
            Intent actionIntent;
            switch (action) {

                case "messages":
                    actionIntent = new Intent(getApplicationContext(), SlideActivity.class);
                    actionIntent.putExtras(incomingExtras);
                    actionIntent.putExtra("action", action);
                    break;

                default:
                    actionIntent = new Intent(getApplicationContext(), SlideActivity.class);
            }
            // Separate flag for case we already have running instance of activity
            actionIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(actionIntent);
        }
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Show main page
        this.setContentView(R.layout.main);

        if (!Utils.isNetworkOnline(MainActivity.this)) {
            createDialog();
        } else {
            init();
        }
    }

    private void createDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setMessage("No network detected. This app needs internet connection to work properly.")
                .setCancelable(false)
                .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        if (Utils.isNetworkOnline(MainActivity.this)) {
                            init();
                        } else {
                            createDialog();
                        }
                    }
                }).setNegativeButton("Quit", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
                finish();
            }
        });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(new CalligraphyContextWrapper(newBase));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void init() {
        if (checkPlayServices()) {
            gcm = GoogleCloudMessaging.getInstance(this);
            gcmRegisterId = getRegistrationId(this);
            if (gcmRegisterId.isEmpty()) {
                registerInBackground();
            }
            unique_device_id = Settings.Secure.getString(getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        }

        onNewIntent(getIntent());
    }

    @Override
    protected void onResume() {
        super.onResume();
        checkPlayServices();
    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Timber.i("checkPlayServices() - This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    // BEGIN ON-THE-FLY MESSAGE PUSH REGISTER AT GOOGLE.
    /**
     * Gets the current registration ID for application on GCM service, if there is one.
     *
     * @return registration ID, or empty string if there is no existing
     * registration ID
     */
    private String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Timber.i("getRegistrationId() - Registration not found.");
            return "";
        }

        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        //  app version.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            Timber.i("getRegistrationId() - App version changed.");
            return "";
        }
        return registrationId;
    }

    /**
     * @return Application's {@code SharedPreferences}.
     */
    private SharedPreferences getGCMPreferences(Context context) {
        return this.getSharedPreferences(MainActivity.class.getSimpleName(),
                Context.MODE_PRIVATE);
    }

    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Registers the application with GCM servers asynchronously.
     * <p>
     * Stores the registration ID and the app versionCode in the application's
     * shared preferences.
     */
    private void registerInBackground() {
        new ConcurrentAsyncTask<Void, Void, Void>() {
            private String msg = "";

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
                    }
                    gcmRegisterId = gcm.register(getString(R.string.gcm_key));
                    msg = "Device registered, registration ID=" + gcmRegisterId;
                    storeRegistrationId(getApplicationContext(), gcmRegisterId);
                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                Timber.d(msg);
            }
        }.execute(null, null, null);
    }

    /**
     * Stores the registration ID and the app versionCode in the application's
     * {@code SharedPreferences}.
     *
     * @param context application's context.
     * @param regId   registration ID
     */
    private void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getGCMPreferences(context);
        int appVersion = getAppVersion(context);
        Timber.i("storeRegistrationId() - Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.apply();
    }
}
