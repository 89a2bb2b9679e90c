/*
 * Drives the main screen's feedback, invite and mobile web menu rows and the rating popup through
 * Robolectric, then checks what each one sends to the test backend or starts as an intent.
 * Feedback text goes from the feedback screen to the backend, and the test reads it back through
 * backendRecords("feedback"). In the rating dialog, 3 stars open the feedback screen, while 4 and
 * 5 stars start a view intent, first for a market URI and then, when no store app resolves, for
 * the store's web page. Records from other members can share the backend, so the feedback test
 * counts relative to a before value and makes its message unique.
 */
package com.daltetix;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.daltetix.activities.FeedbackActivity;
import com.daltetix.activities.SlideActivity;
import com.daltetix.fragments.RatingDialogFragment;
import com.daltetix.utils.PopupManager;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Feedback, the server's rating popup, invite and the mobile web login from the menu. */
public class FeedbackTest extends AppTest {

    /** Whether the backend took the message with user.email_support (duid, type, version, message). */
    private static boolean received(String message) {
        // Matches on field index 3, which the javadoc lists as the message, so a unique message
        // picks out this test's record among other members' feedback.
        return backendRecords("feedback").stream().anyMatch(f -> message.equals(f[3]));
    }

    @Test
    public void feedbackFromMenuIsSentButNotEmpty() throws Exception {
        SlideActivity slide = openMainScreen(newMember("Fb"));
        slide.findViewById(R.id.leftMenuFeedback).performClick();
        FeedbackActivity screen = follow(slide, FeedbackActivity.class);
        TextView send = screen.findViewById(R.id.feedbackButton);
        EditText text = screen.findViewById(R.id.feedbackText);
        // Counted before sending, so the last check asks for exactly one new record rather than an
        // absolute total.
        int before = backendRecords("feedback").size();

        // With the field still empty, the send button is disabled and the keyboard's Done action
        // leaves the screen open.
        assertFalse(send.isEnabled());
        text.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertFalse(screen.isFinishing());

        // The nanoTime suffix keeps received() from matching a record that another test stored
        // with the same text.
        String message = "Nice app " + System.nanoTime();
        text.setText(message);
        assertTrue(send.isEnabled());
        send.performClick();
        // The screen finishes on the click, which may be before the backend has the record, hence
        // the waitFor.
        assertTrue(screen.isFinishing());
        waitFor("user.email_support", () -> received(message));
        assertEquals(before + 1, backendRecords("feedback").size());
    }

    @Test
    public void ratingPopupOnReturnOpensFeedbackOrStore() throws Exception {
        storeLogin(newMember("Rate"));
        ActivityController<MainActivity> main = launch(MainActivity.class);
        ActivityController<SlideActivity> controller = open(main.get(), SlideActivity.class);
        SlideActivity slide = controller.get();
        // Destroying MainActivity leaves only the main screen, whose pause, stop, start and resume
        // cycle below stands for a return from the background.
        main.pause().stop().destroy();
        // back from the background the session is refreshed: the member's second login brings the popup
        controller.pause().stop().start().resume();
        waitFor("rating dialog", () -> slide.getSupportFragmentManager().findFragmentByTag(RatingDialogFragment.TAG) != null);

        rate(slide, 3);
        FeedbackActivity feedback = follow(slide, FeedbackActivity.class);
        assertTrue(screenText(feedback).contains("Tell us what would make Daltetix better for you."));

        // Later popups are shown directly through PopupManager instead of waiting for another
        // session refresh.
        new PopupManager(slide).display(PopupManager.RATE_APP_POPUP, 1);
        rate(slide, 4);
        Intent store = shadowOf(slide).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.daltetix", store.getDataString());

        // a device with no store app but a browser opens the store's web page
        String page = "https://play.google.com/store/apps/details?id=com.daltetix";
        // Robolectric then refuses to start an intent that no activity resolves, so the market
        // intent finds no handler and only the web page intent registered next can start.
        shadowOf(slide.getApplication()).checkActivities(true);
        shadowOf(slide.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(page)), new ResolveInfo());
        new PopupManager(slide).display(PopupManager.RATE_APP_POPUP, 1);
        rate(slide, 5);
        assertEquals(page, shadowOf(slide).getNextStartedActivity().getDataString());
    }

    private static void rate(SlideActivity slide, int stars) {
        // Runs the main looper's queued work so the dialog fragment is attached and its dialog
        // shown before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ((RatingDialogFragment) slide.getSupportFragmentManager().findFragmentByTag(RatingDialogFragment.TAG)).getDialog();
        assertTrue(dialog.isShowing());
        ((RatingBar) dialog.findViewById(R.id.alertRatingBar)).setRating(stars);
        // Idling again lets work queued by the rating change run before checking that the dialog
        // has closed.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void inviteFromMenuOpensShareChooser() throws Exception {
        SlideActivity slide = openMainScreen(newMember("Inv"));
        slide.findViewById(R.id.leftMenuInvite).performClick();
        // The invite row starts a chooser that wraps a SEND intent in EXTRA_INTENT, and that SEND
        // intent's text must carry the app id.
        Intent chooser = shadowOf(slide).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("id=com.daltetix"));
    }

    @Test
    public void mobileWebAsksForAgreementOnceThenOpensLogin() throws Exception {
        SlideActivity slide = openMainScreen(newMember("Web"));
        // The expected URL is built from the current user's md5 with process=1.
        String login = "https://mobile.datingapp.example/public/login?md5="
                + ((NicheApplication) slide.getApplication()).getCurrentUser().md5 + "&process=1";

        slide.findViewById(R.id.leftMenuMobile).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Cancelling the agreement dialog closes it and starts nothing, so the next tap must ask
        // again.
        dialog.findViewById(R.id.loginAlertCancelButton).performClick();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(slide).getNextStartedActivity());

        slide.findViewById(R.id.leftMenuMobile).performClick();
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Agreeing starts the login URL right away.
        dialog.findViewById(R.id.loginAlertOkButton).performClick();
        assertEquals(login, shadowOf(slide).getNextStartedActivity().getDataString());

        slide.findViewById(R.id.leftMenuMobile).performClick();
        // The latest dialog is still the one from the second tap, so no new dialog was shown: the
        // agreement is remembered.
        assertEquals(dialog, ShadowDialog.getLatestDialog());
        assertEquals(login, shadowOf(slide).getNextStartedActivity().getDataString());
    }
}
