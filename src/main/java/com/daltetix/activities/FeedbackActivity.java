package com.daltetix.activities;

import android.os.Bundle;

import com.daltetix.fragments.FeedbackFragment;

/**
 * Hosts the feedback screen. A "feedback_message" extra (sent by the rating dialog) replaces the
 * screen's default message.
 */
public class FeedbackActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            FeedbackFragment feedbackFragment = FeedbackFragment.newInstance(getIntent().getStringExtra("feedback_message"));
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, feedbackFragment)
                    .commit();
        }
    }
}
