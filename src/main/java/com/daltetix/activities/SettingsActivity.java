package com.daltetix.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.daltetix.fragments.MultiSelectFragment;
import com.daltetix.fragments.SettingsFragment;

/**
 * Hosts the settings screen. Filter lists opened from it (MultiSelectFragment) are laid over it
 * and report their changes here, which hands them on to the settings fragment.
 */
public class SettingsActivity extends BaseActivity implements MultiSelectFragment.OnSelectionChangedListener {

    private static final String SETTINGS_TAG = "settings";

    private SettingsFragment settingsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            settingsFragment = new SettingsFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, settingsFragment, SETTINGS_TAG)
                    .commit();
        } else {
            settingsFragment = (SettingsFragment) getSupportFragmentManager().findFragmentByTag(SETTINGS_TAG);
        }
    }

    /**
     * Lays the fragment over the settings, sliding in from the right. The settings stay resumed
     * underneath, so their pending changes are kept; back removes the fragment again.
     */
    public void addFragmentFromRight(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment)
                .addToBackStack(null)
                .commit();
        getSupportFragmentManager().executePendingTransactions();

        if (fragment.getView() != null) {
            Animation slideIn = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1f, Animation.RELATIVE_TO_PARENT, 0f,
                    Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f);
            slideIn.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
            fragment.getView().startAnimation(slideIn);
        }
    }

    @Override
    public void onSelectionChanged(String keyTag) {
        settingsFragment.onSelectionChanged(keyTag, true);
    }
}
