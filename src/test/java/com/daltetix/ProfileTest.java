/*
 * Exercises ProfileActivity for the own profile and for other members by driving activity
 * lifecycles by hand. coldStart builds the main screen the way a launch does, and openOver and
 * close order the pause, stop, restart and resume calls as the system does when one screen opens
 * over another and comes back. The own picture list is read from profilePicsListView's adapter and
 * compared with the backend's photos array through serverPhotos. Pictures come through
 * CameraActivity, started for a result. The app and slide fields are set by coldStart, directly or
 * through openOwnProfile, and later helpers read them.
 */
package com.daltetix;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.daltetix.activities.CameraActivity;
import com.daltetix.activities.ProfileActivity;
import com.daltetix.activities.SlideActivity;
import com.daltetix.events.UserProfileLoadedEvent;
import com.daltetix.fragments.AlertDialogFragment;
import com.daltetix.objects.PictureItem;
import com.daltetix.objects.ProfileItem;
import com.daltetix.utils.EventBus;
import com.daltetix.utils.Utils;
import com.google.gson.JsonArray;
import com.squareup.otto.Subscribe;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayInputStream;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The own profile (name, pictures from the gallery or the camera, main picture, delete)
 * from the menu's "My profile" row, and another user's profile by id.
 */
public class ProfileTest extends AppTest {

    /**
     * Set by coldStart and read by serverPhotos and the assertions on the current user.
     */
    private NicheApplication app;
    /**
     * The main screen's controller, also set by coldStart. close() brings it back when a profile
     * screen is done.
     */
    private ActivityController<SlideActivity> slide;

    /** A cold start as the system runs it: MainActivity finishes in onCreate, so only the main screen starts. */
    private void coldStart(String email) throws Exception {
        storeLogin(email);
        // Only create is run before destroy, and the activity MainActivity started is then
        // launched as the main screen.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).create();
        main.destroy();
        slide = launch(SlideActivity.class, shadowOf(main.get()).getNextStartedActivity());
        app = (NicheApplication) slide.get().getApplication();
        // coming to the foreground refreshes the session, which loads the own pictures
        waitFor("the own pictures", () -> !app.getCurrentUser().pics.isEmpty());
    }

    /** Opens the screen that `from` started, as the system does: `from` goes to the background. */
    private static <T extends Activity> ActivityController<T> openOver(ActivityController<?> from, Intent next, Class<T> type) {
        // Checking the target class first makes a wrong route fail here instead of deep in the
        // test.
        assertEquals(type.getName(), next.getComponent().getClassName());
        // The old screen is paused, the new one launched, and only then the old one stopped, in
        // the order Android uses.
        from.pause();
        ActivityController<T> screen = launch(type, next);
        from.stop();
        return screen;
    }

    /** Closes `top` (finished) and brings `back` to the front, handing it the result for `request`. */
    private static void close(ActivityController<?> top, ActivityController<?> back, Intent request) {
        // The top screen must already have called finish.
        assertTrue(top.get().isFinishing());
        top.pause();
        // The back screen restarts before the result is delivered and resumes after it, as Android
        // delivers results before onResume.
        back.restart();
        if (request != null) {
            // receiveResult finds the request code from the intent the activity was started with,
            // so the caller passes that same intent.
            shadowOf(back.get()).receiveResult(request, Activity.RESULT_CANCELED, null);
        }
        back.resume();
        // The finished screen is stopped and destroyed only after the back screen is in front.
        top.stop().destroy();
    }

    private ActivityController<ProfileActivity> openOwnProfile() throws Exception {
        coldStart(newMember("Pia"));
        slide.get().findViewById(R.id.leftMenuProfile).performClick();
        return openOver(slide, shadowOf(slide.get()).getNextStartedActivity(), ProfileActivity.class);
    }

    /** Taps "add picture": the camera screen opens over the profile, for a result. */
    private static ActivityController<CameraActivity> openCamera(ActivityController<ProfileActivity> profile) {
        profile.get().findViewById(R.id.profileAddPicButton).performClick();
        // The camera is started for a result, so it is read with getNextStartedActivityForResult.
        return openOver(profile, shadowOf(profile.get()).getNextStartedActivityForResult().intent, CameraActivity.class);
    }

    /** Taps "add picture", picks a width x height JPEG in the gallery (as a content or file Uri) and returns. */
    private static void addPictureFromGallery(ActivityController<ProfileActivity> profile, int width, int height, boolean content) throws Exception {
        ActivityController<CameraActivity> camera = openCamera(profile);
        if (content) {
            Uri picked = Uri.parse("content://media.test/images/" + width + "x" + height);
            // The content Uri is backed by a registered stream of JPEG bytes of the requested
            // size; the other branch passes only the size.
            shadowOf(camera.get().getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(jpeg(width, height)));
            pickFromGallery(camera.get(), picked);
        } else {
            pickFromGallery(camera.get(), width, height);
        }
        close(camera, profile, camera.get().getIntent());
    }

    private JsonArray serverPhotos() {
        // The photos array of the backend profile, which holds what the server stored.
        return profileOf(app.getCurrentUser()).getAsJsonArray("photos");
    }

    private static PictureItem row(ListView list, int position) {
        return (PictureItem) list.getAdapter().getItem(position);
    }

    /** The pencil of a picture row, once the list has laid its rows out. */
    private static View pencil(ListView list, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        // getChildAt counts from the first visible row, which matches the position here because
        // these short lists start at the top.
        return list.getChildAt(position).findViewById(R.id.profile_line_edit);
    }

    @Test
    public void ownProfileShowsNameAndRenames() throws Exception {
        ActivityController<ProfileActivity> profile = openOwnProfile();
        String name = app.getCurrentUser().name;
        assertTrue(screenText(profile.get()).contains(name + " / 35"));
        ListView list = profile.get().findViewById(R.id.profilePicsListView);
        // With no pictures, row 0 is a placeholder whose large URL contains "nopic", and its
        // pencil stays invisible.
        assertTrue(row(list, 0).getLarge().contains("nopic"));
        assertEquals(View.INVISIBLE, pencil(list, 0).getVisibility());

        profile.get().findViewById(R.id.profileName).performClick();
        EditText edit = profile.get().findViewById(R.id.profileEditName);
        assertEquals(name, edit.getText().toString());
        // The suffix has at most five digits (for example "Ann L12345"), and a single space is
        // allowed where the double space tested below is not.
        String renamed = "Ann L" + System.nanoTime() % 100000;
        typeDone(profile.get(), R.id.profileEditName, renamed);
        assertEquals(View.GONE, edit.getVisibility());
        assertEquals(renamed + " / 35", ((TextView) profile.get().findViewById(R.id.profileName)).getText().toString());
        // Polls the backend's username until the rename reaches the server.
        waitFor("the new name on the server", () -> renamed.equals(fullProfile(app.getCurrentUser().auth).get("username").getAsString()));
    }

    @Test
    public void nameOutsideTheRuleIsRefusedAndBackLeavesTheEditor() throws Exception {
        ActivityController<ProfileActivity> profile = openOwnProfile();
        String name = app.getCurrentUser().name;
        profile.get().findViewById(R.id.profileName).performClick();
        EditText edit = profile.get().findViewById(R.id.profileEditName);
        // A double space, a "!" and an empty name are each refused with the same alert, and the
        // editor stays open.
        for (String wrong : new String[]{"Ann  Lee", "Ann!", ""}) {
            typeDone(profile.get(), R.id.profileEditName, wrong);
            assertEquals("Only alphanumeric characters plus - and _ are allowed.", nextAlert(profile.get()));
            assertEquals(View.VISIBLE, edit.getVisibility());
        }
        // The refused names never reach the current user.
        assertEquals(name, app.getCurrentUser().name);

        // The first back closes the name editor, and only the second back finishes the screen.
        profile.get().onBackPressed();
        assertEquals(View.GONE, edit.getVisibility());
        assertFalse(profile.get().isFinishing());
        profile.get().onBackPressed();
        assertTrue(profile.get().isFinishing());
    }

    @Test
    public void picturesFromGalleryAndCameraThenMainPictureAndDelete() throws Exception {
        ActivityController<ProfileActivity> profile = openOwnProfile();
        ListView list = profile.get().findViewById(R.id.profilePicsListView);
        addPictureFromGallery(profile, 40, 30, true);
        // The first real picture takes row 0 from the placeholder.
        waitFor("the picked picture", () -> row(list, 0).getMediumWidth() == 40);

        // a photo taken with the (shadow) camera is 100 x 100
        ActivityController<CameraActivity> camera = openCamera(profile);
        camera.get().findViewById(R.id.cameraButton).performClick();
        close(camera, profile, camera.get().getIntent());
        waitFor("the photo", () -> list.getCount() == 2);
        // The camera photo is appended as row 1, and both pictures reach the server.
        assertEquals(100, row(list, 1).getMediumWidth());
        assertEquals(2, serverPhotos().size());

        pencil(list, 1).performClick();
        // The pencil on row 1 followed by the make-default confirmation moves the 100 wide photo
        // to row 0.
        profile.get().findViewById(R.id.profileConfirmMakeDefault).performClick();
        waitFor("the photo as main picture", () -> row(list, 0).getMediumWidth() == 100);
        assertTrue(row(list, 0).isDefaultPic);
        // The main picture is the new row 0's small URL, and the server lists that photo first
        // under the same pic_num.
        assertEquals(row(list, 0).getSmall(), app.getCurrentUser().mainPic);
        assertEquals(row(list, 0).picNum, serverPhotos().get(0).getAsJsonObject().get("pic_num").getAsString());

        // deleting the main picture makes the next one the main picture
        pencil(list, 0).performClick();
        profile.get().findViewById(R.id.profileConfirmDeleteButton).performClick();
        waitFor("the photo deleted", () -> list.getCount() == 1);
        // With the 100 wide main photo gone, the 40 wide picture is row 0 and the main picture.
        assertEquals(40, row(list, 0).getMediumWidth());
        assertEquals(row(list, 0).getSmall(), app.getCurrentUser().mainPic);
        assertEquals(1, serverPhotos().size());

        // back on the main screen, the menu shows the new main picture
        profile.get().onBackPressed();
        // The request is null because the profile was started without a result.
        close(profile, slide, null);
        ImageView menuPicture = slide.get().findViewById(R.id.leftMenuProfileImg);
        waitFor("the menu picture", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250)); // Picasso batches its answers
            return menuPicture.getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) menuPicture.getDrawable()).getBitmap().getWidth() == 40;
        });
    }

    @Test
    public void deletingTheLastPictureBringsBackThePlaceholder() throws Exception {
        ActivityController<ProfileActivity> profile = openOwnProfile();
        ListView list = profile.get().findViewById(R.id.profilePicsListView);
        // The same flow through the file Uri branch of addPictureFromGallery.
        addPictureFromGallery(profile, 40, 30, false);
        waitFor("the picked picture", () -> !row(list, 0).getLarge().contains("nopic"));
        pencil(list, 0).performClick();
        profile.get().findViewById(R.id.profileConfirmDeleteButton).performClick();
        // After the only picture is deleted, the list is back to one placeholder row, which is
        // again the main picture.
        waitFor("the placeholder", () -> list.getAdapter().getCount() == 1 && row(list, 0).getLarge().contains("nopic"));
        assertEquals(row(list, 0).getSmall(), app.getCurrentUser().mainPic);
        assertEquals(0, serverPhotos().size());
    }

    @Test
    public void cameraClosedUploadsNothingAndAnUploadHoldsTheNextPicture() throws Exception {
        ActivityController<ProfileActivity> profile = openOwnProfile();
        ActivityController<CameraActivity> camera = openCamera(profile);
        camera.get().findViewById(R.id.camCloseButton).performClick();
        close(camera, profile, camera.get().getIntent());
        View loading = profile.get().findViewById(R.id.profileFragmentLoadingPanel);
        // Closing the camera adds nothing, so no upload is in progress.
        assertEquals(View.GONE, loading.getVisibility());

        addPictureFromGallery(profile, 40, 30, false);
        // Right after the gallery pick, the loading panel shows while the upload is running.
        assertEquals(View.VISIBLE, loading.getVisibility());
        profile.get().findViewById(R.id.profileAddPicButton).performClick();
        // During the upload, add picture shows an alert instead of starting the camera.
        assertEquals("Picture still uploading, try again in a while.", nextAlert(profile.get())); // instead of the camera

        waitFor("the upload", () -> loading.getVisibility() == View.GONE);
        // Only the gallery picture reached the server.
        assertEquals(1, serverPhotos().size());
    }

    @Test
    public void anotherUsersProfileById() throws Exception {
        ProfileItem other = logIn(newMember("Ola"));
        coldStart(newMember("Pia"));
        Utils.showProfile(slide.get(), other.duid);
        ActivityController<ProfileActivity> profile = openOver(slide, shadowOf(slide.get()).getNextStartedActivity(), ProfileActivity.class);
        // The profile fragment appears in content_frame once the member's profile has loaded.
        waitFor("the profile", () -> profile.get().getSupportFragmentManager().findFragmentById(R.id.content_frame) != null);
        // The other member's name with " / 35" shows on the screen.
        assertTrue(screenText(profile.get()).contains(other.name + " / 35"));
    }

    @Test
    public void profileAnsweredWhileAwayShowsOnReturn() throws Exception {
        ProfileItem other = logIn(newMember("Ola"));
        coldStart(newMember("Pia"));
        // An array, so the anonymous subscriber can set the flag.
        boolean[] answered = {false};
        Object answers = new Object() {
            @Subscribe
            public void loaded(UserProfileLoadedEvent event) {
                answered[0] = true;
            }
        };
        // The test's subscriber shows when UserProfileLoadedEvent is posted while the profile
        // screen is stopped.
        EventBus.register(answers);
        Utils.showProfile(slide.get(), other.duid);
        // the user leaves the app before the answer comes (no frame runs meanwhile), and returns after it
        ActivityController<ProfileActivity> profile = Robolectric.buildActivity(ProfileActivity.class,
                shadowOf(slide.get()).getNextStartedActivity()).create().start().resume().pause().stop();
        waitFor("the answer", () -> answered[0]);
        // Unregistered before the screen returns, so the test's subscriber does not outlive the
        // wait.
        EventBus.unregister(answers);
        // On return, the profile fragment must appear from the answer that came while the screen
        // was stopped.
        profile.restart().resume();
        waitFor("the profile", () -> profile.get().getSupportFragmentManager().findFragmentById(R.id.content_frame) != null);
        // Torn down here because this screen was not opened with openOver and is not closed with
        // close.
        profile.pause().stop().destroy();
    }

    @Test
    public void unknownProfileShowsTheErrorAndCloses() throws Exception {
        coldStart(newMember("Pia"));
        // An id the backend has no member for, answered with the "doesn't exist" error.
        Utils.showProfile(slide.get(), "999999");
        ActivityController<ProfileActivity> profile = openOver(slide, shadowOf(slide.get()).getNextStartedActivity(), ProfileActivity.class);
        waitFor("the error", () -> profile.get().getSupportFragmentManager().findFragmentByTag(AlertDialogFragment.TAG) != null);
        DialogFragment alert = (DialogFragment) profile.get().getSupportFragmentManager().findFragmentByTag(AlertDialogFragment.TAG);
        assertEquals("This member doesn't exist.", ((TextView) alert.getDialog().findViewById(R.id.alertMessage)).getText().toString());

        // turned while the error shows, the screen asks again and shows the error anew
        profile.recreate();
        // Polls until the recreated screen's new alert is showing with the same message.
        waitFor("the error again", () -> {
            DialogFragment again = (DialogFragment) profile.get().getSupportFragmentManager().findFragmentByTag(AlertDialogFragment.TAG);
            return again != null && again.getDialog() != null && again.getDialog().isShowing()
                    && "This member doesn't exist.".equals(((TextView) again.getDialog().findViewById(R.id.alertMessage)).getText().toString());
        });
        alert = (DialogFragment) profile.get().getSupportFragmentManager().findFragmentByTag(AlertDialogFragment.TAG);
        // The positive button finishes the screen, and close() then brings back the main screen.
        alert.getDialog().findViewById(R.id.alertPositiveButton).performClick();
        assertTrue(profile.get().isFinishing());
        close(profile, slide, null);
    }
}
