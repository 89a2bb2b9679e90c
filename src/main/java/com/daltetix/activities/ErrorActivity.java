/*
 * Shows an error or confirmation screen built from the intent extras errorTitle, errorMessage and
 * errorOptions. errorOptions picks one of three modes, and a missing value means simple. In simple
 * mode there is a single OK button that closes the screen. In settings mode, OK opens the location
 * source settings and then closes, while cancel only closes. In agreement mode, OK stores
 * acceptance in the preferences named by SplashActivity's keys, and cancel opens the agreement URL
 * without closing.
 */
package com.daltetix.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.TextView;

import com.daltetix.R;
import com.daltetix.utils.Utils;

import timber.log.Timber;

public class ErrorActivity extends BaseActivity {
    /**
     * Values for the errorOptions extra; any other value is handled the same way as SIMPLE_OPTION.
     */
    public final static int SIMPLE_OPTION = 0;
    public final static int SETTINGS_OPTION = 1;
    public final static int AGREEMENT_OPTION = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.hideKeyboard(this);

        Intent intent = getIntent();
        String errorTitle = intent.getStringExtra("errorTitle");
        String errorMessage = intent.getStringExtra("errorMessage");
        int errorOptions = intent.getIntExtra("errorOptions", SIMPLE_OPTION);

        // Both non-simple modes use the two-button layout, which is the one that contains
        // loginAlertCancelButton.
        if (errorOptions == AGREEMENT_OPTION) {
            setContentView(R.layout.error_alert_options);
        } else if (errorOptions == SETTINGS_OPTION) {
            setContentView(R.layout.error_alert_options);
        } else {
            setContentView(R.layout.error_alert);
        }

        Timber.d("onCreate() - Got extras. ERROR_TITLE: %s - ERROR_MESSAGE: %s", errorTitle, errorMessage);

        TextView errorTitleTextView = (TextView) findViewById(R.id.loginAlertTitle);
        TextView errorMessageTextView = (TextView) findViewById(R.id.loginAlertMessage);
        TextView loginAlertOkButton = (TextView) findViewById(R.id.loginAlertOkButton);
        // Stays null in simple mode, which the null check before the cancel listeners relies on.
        TextView loginAlertCancelButton = null;

        if (errorOptions == SETTINGS_OPTION) {
            loginAlertCancelButton = (TextView) findViewById(R.id.loginAlertCancelButton);

            loginAlertOkButton.setText("Open Settings");
        } else if (errorOptions == AGREEMENT_OPTION) {
            loginAlertCancelButton = (TextView) findViewById(R.id.loginAlertCancelButton);

            loginAlertCancelButton.setText(getString(R.string.alert_tems_conditions_nok));
            loginAlertOkButton.setText(getString(R.string.alert_terms_conditions_ok));
        }


        // A missing or empty extra leaves the text the layout already has.
        if (errorTitle != null && !errorTitle.isEmpty()) {
            errorTitleTextView.setText(errorTitle);
        }
        if (errorMessage != null && !errorMessage.isEmpty()) {
            errorMessageTextView.setText(errorMessage);
        }

        // errorOptions is effectively final, so the lambda can read it; every branch ends in
        // finish.
        loginAlertOkButton.setOnClickListener((view) -> {
            if (errorOptions == SETTINGS_OPTION) {
                Intent viewIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                // Needed because the activity is started from the application context rather than
                // from an activity.
                viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getApplicationContext().startActivity(viewIntent);
            } else if (errorOptions == AGREEMENT_OPTION) {
                SharedPreferences.Editor prefs = getSharedPreferences(
                        SplashActivity.AGREEMENT_PREF_KEY, MODE_PRIVATE).edit();
                prefs.putBoolean(SplashActivity.AGREEMENT_VALUE_KEY, true);
                // commit writes synchronously, so the flag is stored before finish closes the
                // screen.
                prefs.commit();

            }
            finish();
        });

        if (loginAlertCancelButton != null) {
            if (errorOptions == SETTINGS_OPTION) {
                loginAlertCancelButton.setOnClickListener((view) -> {
                    finish();
                });
            }
            if (errorOptions == AGREEMENT_OPTION) {
                // This button does not call finish, so after viewing the agreement the user comes
                // back to this screen to accept.
                loginAlertCancelButton.setOnClickListener((view) -> {
                    Intent viewIntent =
                            new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(getString(R.string.url_agreement)));
                    startActivity(viewIntent);
                });
            }
        }
    }

}
