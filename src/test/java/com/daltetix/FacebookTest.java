/*
 * Robolectric tests of signing up and logging in with Facebook from SplashActivity. Each test gets
 * a fresh BackendServer, and the app is pointed at it before the test and back at the shared
 * backend afterwards. The system property facebook.test.user chooses which test identity the login
 * uses, and it is cleared after each test. The tests drive the splash screen through the
 * agreement, the gender dialog, the name step and registration, then check both the app's state
 * and the server's records through call. gpsFix, genderDialog and ownPhotos are the helpers the
 * tests share.
 */
package com.daltetix;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import com.daltetix.activities.ErrorActivity;
import com.daltetix.activities.SlideActivity;
import com.daltetix.activities.SplashActivity;
import com.daltetix.fragments.AlertDialogFragment;
import com.daltetix.objects.ProfileItem;
import com.daltetix.utils.SettingsManager;
import com.facebook.Session;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Facebook sign up and log in through the Facebook stand-in, from the splash screen. Each
 * test has a backend of its own, so the Facebook test identities start as the seed has them.
 */
public class FacebookTest extends AppTest {
    private BackendServer ownBackend;

    @Before
    public void ownBackend() throws Exception {
        ownBackend = BackendServer.start(0);
        pointAppAt(ownBackend);
    }

    @After
    public void sharedBackend() {
        ownBackend.stop();
        pointAppAt(backend);
        // Without clearing this, an identity chosen by one test would carry over into the next.
        System.clearProperty("facebook.test.user");
    }

    @Test
    public void newAccountSignsUpThroughGenderDialogAndNameStep() throws Exception {
        // The fix is simulated before the first tap, so registration can later send a location.
        gpsFix();
        ActivityController<SplashActivity> controller = openSplash();
        SplashActivity splash = controller.get();
        splash.splashSignUpFacebook.performClick();
        // the first tap needs the agreement; the Facebook check resumes once it is accepted
        acceptTerms(controller);

        Dialog dialog = genderDialog(splash);
        // The current user is filled in from Facebook before the dialog is answered: gender,
        // birthday, email, and a picture URL under the test's own backend.
        ProfileItem user = ((NicheApplication) splash.getApplication()).getCurrentUser();
        assertEquals("woman", user.gender);
        assertEquals("1990-07-04", new SimpleDateFormat("yyyy-MM-dd").format(user.birthday));
        assertEquals("sam.taylor@example.com", user.email);
        assertEquals(ownBackend.url() + "/pics/fb1000000001_l.jpg", user.mainPic);
        // Accepting the dialog leads to the name step shown on the splash screen.
        dialog.findViewById(R.id.alertPositiveButton).performClick();

        // Facebook gives no username: the name step asks for it, then the account registers
        ((TextView) splash.findViewById(R.id.splashEditName)).setText("Sam Taylor");
        splash.findViewById(R.id.splashNextButton).performClick();
        // Registration finishes by opening the thanks page as a view intent.
        waitFor("the thanks page", () -> shadowOf(splash).peekNextStartedActivity() != null);
        Intent thanks = shadowOf(splash).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, thanks.getAction());
        assertTrue(thanks.getDataString(), thanks.getDataString().contains("/app_thanks?"));

        // The stored user's md5 is enough to log in again and read the account back from the
        // server.
        waitFor("the stored session", () -> SettingsManager.getUser(splash) != null);
        String md5 = SettingsManager.getUser(splash).md5;
        String auth = call("a", "user.login", "md5", md5).get("auth").getAsString();
        JsonObject profile = fullProfile(auth);
        assertEquals("Sam Taylor", profile.get("username").getAsString());
        // The server holds man for gender and for seeking gender, unlike the woman read from
        // Facebook, after the mismatch dialog was accepted.
        assertEquals("man", profile.get("gender").getAsString());
        assertEquals("man", profile.get("seeking_gender").getAsString());
        assertEquals("1990-07-04", profile.get("birth_date").getAsString());
        // The Facebook picture is uploaded after registration, so the test waits until it appears
        // among the account's photos.
        waitFor("the Facebook picture", () -> ownPhotos(auth, md5).contains("/pics/fb1000000001_"));
    }

    @Test
    public void existingAccountLogsStraightIn() throws Exception {
        // Chooses an identity that already has an account, so no gender dialog or name step
        // appears.
        System.setProperty("facebook.test.user", "1000000002");
        storeAgreement();
        SplashActivity splash = openSplash().get();
        splash.splashSignUpFacebook.performClick();
        waitFor("the main screen", () -> shadowOf(splash).peekNextStartedActivity() != null);
        // The login goes from the splash screen to MainActivity and then to SlideActivity, with a
        // non-empty auth stored.
        MainActivity main = follow(splash, MainActivity.class);
        follow(main, SlideActivity.class);
        assertEquals("Alex Morgan", ((NicheApplication) main.getApplication()).getCurrentUser().name);
        assertFalse(SettingsManager.getUser(main).auth.isEmpty());
    }

    @Test
    public void declinedGenderLogsOutOfFacebook() throws Exception {
        storeAgreement();
        gpsFix();
        SplashActivity splash = openSplash().get();
        splash.splashSignUpFacebook.performClick();
        // Declining closes the Facebook session, clears the current user, and starts no screen.
        // The server's check then reports that no account exists.
        genderDialog(splash).findViewById(R.id.alertNegativeButton).performClick();
        assertFalse(Session.getActiveSession().isOpened());
        assertNull(((NicheApplication) splash.getApplication()).getCurrentUser());
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertFalse(call("a", "user.facebook_check", "fuid", "1000000001", "access_token", "fbtoken-1000000001")
                .getAsJsonObject("result").get("user_exists").getAsBoolean());
    }

    @Test
    public void failedProfileRequestLetsTheUserTryAgain() throws Exception {
        storeAgreement();
        ActivityController<SplashActivity> controller = openSplash();
        controller.get().splashSignUpFacebook.performClick();
        // the screen turns before Facebook answers: the new screen signs out, so the request fails
        controller.recreate();
        SplashActivity splash = controller.get();
        // On the new screen, a second tap must still reach the gender dialog, so the failure
        // leaves the button usable.
        splash.splashSignUpFacebook.performClick();
        genderDialog(splash);
    }

    @Test
    public void registrationNeedsGpsFixAndStopsOnServerError() throws Exception {
        storeAgreement();
        SplashActivity splash = openSplash().get();
        splash.splashSignUpFacebook.performClick();
        genderDialog(splash).findViewById(R.id.alertPositiveButton).performClick();
        ((TextView) splash.findViewById(R.id.splashEditName)).setText("Sam");
        // With no location fix, Next only shows a toast about location services and registers
        // nothing.
        splash.findViewById(R.id.splashNextButton).performClick();
        waitFor("the location toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("turn on the locations services"));

        // with a fix, the name kept: someone else has registered the Facebook email meanwhile
        call("a", "user.register", "username", "Samantha", "email", "sam.taylor@example.com", "password", "secret123",
                "gender", "man", "birth_date", "1990-01-01", "latitude", "40.7", "longitude", "-74.0");
        gpsFix();
        // After the fix, tapping again skips the name step and goes straight to registration once
        // the dialog is accepted.
        splash.splashSignUpFacebook.performClick();
        genderDialog(splash).findViewById(R.id.alertPositiveButton).performClick();
        // The server refuses the duplicate email, and the app shows the refusal on ErrorActivity
        // with its Facebook session closed.
        waitFor("the error screen", () -> shadowOf(splash).peekNextStartedActivity() != null);
        ErrorActivity error = follow(splash, ErrorActivity.class);
        assertTrue(screenText(error).contains("This email address is already registered."));
        assertFalse(Session.getActiveSession().isOpened());
    }

    private static void gpsFix() {
        // The shadow LocationManager reports this fix as if it came from the GPS provider.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(40.7128);
        fix.setLongitude(-74.0060);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(fix);
    }

    private static Dialog genderDialog(SplashActivity splash) {
        // Waits for the dialog fragment by its tag, then checks the message so that only the
        // gender-mismatch dialog passes.
        waitFor("the gender dialog", () -> splash.getSupportFragmentManager().findFragmentByTag(AlertDialogFragment.TAG) != null);
        Dialog dialog = ((AlertDialogFragment) splash.getSupportFragmentManager().findFragmentByTag(AlertDialogFragment.TAG)).getDialog();
        assertEquals(splash.getString(R.string.facebook_gender_mismatch),
                ((TextView) dialog.findViewById(R.id.alertMessage)).getText().toString());
        return dialog;
    }

    private static String ownPhotos(String auth, String md5) {
        // The login by md5 supplies the member's duid. The member's own profile is then read, and
        // its photos array is returned as JSON text for substring checks.
        JsonObject me = call("a", "user.login", "md5", md5).getAsJsonObject("result");
        return call("a", "user.profile", "auth", auth, "profile_duid", me.get("duid").getAsString())
                .getAsJsonObject("result").get("photos").toString();
    }
}
