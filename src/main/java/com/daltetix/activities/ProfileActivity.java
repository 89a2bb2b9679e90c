/*
 * Shows either the user's own editable profile or another user's profile fetched from the server.
 * When PROFILE_SHOW is false or missing, a ProfileFragment is placed at once. When it is true, the
 * profile for PROFILE_ITEM_ID is requested, and the activity waits for a UserProfileLoadedEvent on
 * the Otto bus to place a UserProfileFragment. Bus events are handled only between onStart and
 * onStop. An ApiErrorEvent that carries an API error shows a dialog that closes the activity.
 */
package com.daltetix.activities;

import android.os.Bundle;
import android.view.View;

import com.daltetix.NicheApplication;
import com.daltetix.R;
import com.daltetix.apis.ApiErrorEvent;
import com.daltetix.events.UserProfileLoadedEvent;
import com.daltetix.fragments.AlertDialogFragment;
import com.daltetix.fragments.ProfileFragment;
import com.daltetix.fragments.UserProfileFragment;
import com.daltetix.utils.EventBus;
import com.squareup.otto.Subscribe;

import timber.log.Timber;

public class ProfileActivity extends BaseActivity implements
        UserProfileFragment.UserProfileFragmentListener {

    /**
     * Both are extra keys; the value of PROFILE_SHOW differs from its field name.
     */
    public static String PROFILE_SHOW = "PROFILE_ONLY";
    public static String PROFILE_ITEM_ID = "PROFILE_ITEM_ID";
    /**
     * Set only from the extras in onCreate; it selects the mode for the whole lifetime of the
     * activity.
     */
    private boolean anotherUserProfile = false;

    private ProfileFragment profileFragment = null;
    private UserProfileFragment userProfileFragment = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            anotherUserProfile = extras.getBoolean(PROFILE_SHOW, false);
        }
        if (!anotherUserProfile) {
            // show activity with all profile stuff
            profileFragment = new ProfileFragment();
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content_frame, profileFragment)
                    .commit();
        } else {
            // extras cannot be null here, because anotherUserProfile becomes true only when extras
            // were present.
            NicheApplication.getServerApiInstance().getProfile(extras.getString(PROFILE_ITEM_ID));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Events posted after onStop and before the next onStart reach none of this activity's
        // handlers.
        EventBus.register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.unregister(this);
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // An answer that came while stopped was not delivered, so the profile is asked for again
        if (anotherUserProfile && userProfileFragment == null) {
            // The userProfileFragment null check limits the new request to the case where no
            // profile has been shown yet.
            NicheApplication.getServerApiInstance().getProfile(getIntent().getExtras().getString(PROFILE_ITEM_ID));
        }
    }

    @Subscribe
    public void onUserProfileLoaded(UserProfileLoadedEvent loadedEvent) {
        // Each loaded event replaces whatever is in content_frame, so a second event shows the
        // newer profile.
        userProfileFragment = UserProfileFragment.newInstance(loadedEvent.getProfile(), false, false);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, userProfileFragment)
                .commit();
    }

    @Subscribe
    public void onApiError(ApiErrorEvent errorEvent) {
        Timber.d("onApiError() - %s", errorEvent.getErrorString());
        // Errors without an API error are only logged.
        if (errorEvent.hasApiError()) {
            final AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(this)
                    .setTitle(getString(R.string.error))
                    .setMessage(errorEvent.getErrorString())
                    .setPositiveButton(getString(android.R.string.ok), (di) -> {
                        di.dismiss();
                        // Finishes the activity in either mode, including while the user's own
                        // profile is shown.
                        finish();
                    });
            builder.show();
        }
    }

    @Override
    public void onBackPressed() {
        // While the user's own profile is being edited, back ends editing instead of closing the
        // activity.
        if (!anotherUserProfile && profileFragment != null &&
                profileFragment.isEditing()) {
            profileFragment.stopEditing();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onProfileVote(UserProfileFragment fragment, boolean thumbsUp) {

    }

    @Override
    public void onProfileCloseRequest(UserProfileFragment fragment) {

    }

    @Override
    public void onProfileClosed(UserProfileFragment fragment, View closerView) {

    }
}
