/*
 * Drives the app's start flow under Robolectric against the backend, through the AppTest helpers.
 * The flows covered are email sign-up step by step, the alert each sign-up step raises on bad
 * input, the Back key undoing steps, the declined agreement, email login with its stored session,
 * and the offline start dialog. Each test opens screens with openSplash, launch or follow, then
 * taps or types. It pumps the main looper with waitFor until the app's answer shows, then checks
 * the screens and, through call, profileOf or fullProfile, the backend. The private helpers at the
 * end switch location off, press Back, tap list rows and pick a city.
 */
package com.daltetix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;

import com.daltetix.activities.CameraActivity;
import com.daltetix.activities.ErrorActivity;
import com.daltetix.activities.SlideActivity;
import com.daltetix.activities.SplashActivity;
import com.daltetix.objects.ProfileItem;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start, the agreement, sign up by email, log in and the kept session. */
public class AccountTest extends AppTest {

    /**
     * Walks the whole email sign-up, from the start buttons through the terms, name, birthday,
     * email, password, city and picture steps, then checks what the backend stored.
     */
    @Test
    public void signUpByEmailFromTheStart() throws Exception {
        // With both providers off, the app cannot find a position, so it falls back to the typed
        // city and raises the location-settings alert checked further down.
        locationOff();
        ActivityController<SplashActivity> controller = openSplash();
        SplashActivity splash = controller.get();
        // With no agreement stored, this first tap opens the terms screen; acceptTerms presses OK
        // and pauses and resumes the splash screen to bring it back.
        splash.findViewById(R.id.splashSignUpEmail).performClick();
        acceptTerms(controller);

        // The remainder keeps the suffix to at most five digits, so reruns against the same
        // backend seldom hit the taken-name alert.
        String name = "Newbie" + System.nanoTime() % 100000;
        typeDone(splash, R.id.splashEditName, name);
        waitFor("birthday step", () -> splash.findViewById(R.id.splashYearList) != null);
        // Positions are zero-based, as the stored 1990-03-15 shows: year row 90 gives 1990, month
        // row 2 gives March, and day row 14 gives the 15th.
        tapRow(splash, R.id.splashYearList, 90, R.id.splashYearItemLayout);
        tapRow(splash, R.id.splashMonthList, 2, R.id.splashMonthItemLayout);
        tapRow(splash, R.id.splashDayList, 14, R.id.splashDayItemLayout);
        splash.findViewById(R.id.splashNextButton).performClick();
        typeDone(splash, R.id.splashEditEmail, name.toLowerCase() + "@example.com");
        waitFor("password step", () -> splash.findViewById(R.id.splashEditPassword) != null);
        typeDone(splash, R.id.splashEditPassword, "secret123");
        // Types the start of a city and takes the first suggestion; the backend must later hold
        // Chicago.
        pickCity(splash);
        splash.findViewById(R.id.splashNextButton).performClick();

        // the picture comes from the gallery through CameraActivity
        CameraActivity camera = follow(splash, CameraActivity.class);
        // A 40 by 40 JPEG is handed back as the gallery's result.
        pickFromGallery(camera, 40, 40);
        assertTrue(camera.isFinishing());
        // CameraActivity finishes without setting a result: the splash screen gets its request code back
        shadowOf(splash).receiveResult(new Intent(splash, CameraActivity.class), Activity.RESULT_CANCELED, null);

        // without a location provider the app says so, then registers with the chosen city
        assertEquals("Please adjust your location settings and try again.", nextAlert(splash));
        // the location update after the upload may say it once more, before or after the thanks page
        Intent[] started = new Intent[1];
        // The one-element array carries the intent out of the lambda. Each getNextStartedActivity
        // call consumes an intent, so a repeated location alert is passed over until the
        // ACTION_VIEW page arrives.
        waitFor("thanks page", () -> (started[0] = shadowOf(splash).getNextStartedActivity()) != null
                && Intent.ACTION_VIEW.equals(started[0].getAction()));
        Intent thanks = started[0];
        ProfileItem me = ((NicheApplication) splash.getApplication()).getCurrentUser();
        assertTrue(thanks.getDataString().startsWith(Constants.REGISTER_THANKS_URL + "?"));
        assertEquals("https", thanks.getData().getScheme()); // it carries the device id and user id
        // The user_id in the page's query must equal the md5 of the member the app now holds.
        assertEquals(me.md5, thanks.getData().getQueryParameter("user_id"));
        waitFor("picture upload", () -> profileOf(me).getAsJsonArray("photos").size() == 1);
        // the app's answer to the upload comes in this test, not in the next one
        waitFor("the upload's answer", () -> ShadowToast.showedToast("Picture upload complete."));
        // Reads the profile back with the app's own session to confirm the name, birthday and city
        // that were entered.
        JsonObject full = fullProfile(me.auth);
        assertEquals(name, full.get("username").getAsString());
        assertEquals("1990-03-15", full.get("birth_date").getAsString());
        assertEquals("Chicago", full.get("city_name").getAsString());
    }

    /**
     * At each step, a bad entry raises an alert and leaves the step in place; a good entry moves
     * to the next step.
     */
    @Test
    public void signUpChecksStopOnEachStep() throws Exception {
        locationOff();
        SplashActivity splash = openSplash().get();
        // A stored agreement lets the sign-up tap skip the terms screen.
        storeAgreement();
        splash.findViewById(R.id.splashSignUpEmail).performClick();

        // The exclamation mark breaks the character rule.
        typeDone(splash, R.id.splashEditName, "Ann!");
        // the character rule is checked here, before any server call
        Intent local = shadowOf(splash).getNextStartedActivity();
        // The alert is read at once, without waitFor, because no server answer is needed before it
        // starts.
        assertEquals("Only alphanumeric characters plus - and _ are allowed.", local.getStringExtra("errorMessage"));
        // The test relies on the backend already holding a member named jordan.
        typeDone(splash, R.id.splashEditName, "jordan");
        assertEquals("This username is already taken.", nextAlert(splash));
        AutoCompleteTextView name = splash.findViewById(R.id.splashEditName);
        // After a taken name, the field offers suggestions built from it.
        waitFor("name suggestions", name::isPopupShowing);
        assertTrue(name.getAdapter().getItem(0).toString().startsWith("jordan"));
        typeDone(splash, R.id.splashEditName, "Ann" + System.nanoTime() % 100000);
        waitFor("birthday step", () -> splash.findViewById(R.id.splashYearList) != null);
        // Next with no row tapped still leaves the birthday step, since the email field is typed
        // into straight after.
        splash.findViewById(R.id.splashNextButton).performClick();

        typeDone(splash, R.id.splashEditEmail, "jordan@example.com");
        assertEquals("This email address is already registered.", nextAlert(splash));
        typeDone(splash, R.id.splashEditEmail, "ann" + System.nanoTime() % 100000 + "@example.com");
        waitFor("password step", () -> splash.findViewById(R.id.splashEditPassword) != null);
        // Five characters, one short of the six the rule asks for.
        typeDone(splash, R.id.splashEditPassword, "12345");
        assertEquals("Your password must be at least 6 characters long.", nextAlert(splash));
        typeDone(splash, R.id.splashEditPassword, "secret123");
        waitFor("location step", () -> splash.findViewById(R.id.splashEditLocation) != null);
        splash.findViewById(R.id.splashNextButton).performClick();
        // With location off and no suggestion picked, the location step refuses to go on.
        assertEquals("No GPS location and no city selected. Please select a city and try again.", nextAlert(splash));
    }

    @Test
    public void backKeyStepsBackOneStepAtATime() throws Exception {
        // Location is left as the environment has it; this test never reaches the location step.
        SplashActivity splash = openSplash().get();
        storeAgreement();
        splash.findViewById(R.id.splashSignUpEmail).performClick();
        typeDone(splash, R.id.splashEditName, "Bo" + System.nanoTime() % 100000);
        waitFor("birthday step", () -> splash.findViewById(R.id.splashYearList) != null);
        // February (January in February): a month of another length than this one, whose days show first
        boolean february = Calendar.getInstance().get(Calendar.MONTH) != Calendar.FEBRUARY;
        tapRow(splash, R.id.splashMonthList, february ? 1 : 0, R.id.splashMonthItemLayout);
        // Row 27 is day 28, which exists in both January and February.
        tapRow(splash, R.id.splashDayList, 27, R.id.splashDayItemLayout);
        splash.findViewById(R.id.splashNextButton).performClick();

        // Back from the email step returns to the birthday step.
        pressBack(splash);
        ListView days = splash.findViewById(R.id.splashDayList);
        // The day list is rebuilt for the chosen month, so the count tells February's 28 from
        // January's 31.
        assertEquals(february ? 28 : 31, days.getCount());
        // Each further Back steps back once more: to the name step, then to the start buttons.
        pressBack(splash);
        assertTrue(splash.findViewById(R.id.splashEditName).isShown());
        pressBack(splash);
        assertTrue(splash.findViewById(R.id.splashSignUpEmail).isShown());
    }

    @Test
    public void declinedAgreementOpensTheTermsAndKeepsAsking() {
        ActivityController<SplashActivity> controller = openSplash();
        SplashActivity splash = controller.get();
        // The log-in entry also passes through the terms screen while no agreement is stored.
        splash.findViewById(R.id.splashAlreadyHasAccountLayout).performClick();
        ErrorActivity terms = follow(splash, ErrorActivity.class);
        // Cancel opens the agreement page and keeps the terms screen open instead of storing
        // consent.
        terms.findViewById(R.id.loginAlertCancelButton).performClick();
        Intent page = shadowOf(terms).getNextStartedActivity();
        assertEquals(terms.getString(R.string.url_agreement), page.getDataString());
        assertFalse(terms.isFinishing());

        // Pausing and resuming brings the splash screen back; nothing was stored, so the next tap
        // opens the terms screen again.
        controller.pause().resume();
        assertTrue(splash.findViewById(R.id.splashSignUpEmail).isShown());
        splash.findViewById(R.id.splashAlreadyHasAccountLayout).performClick();
        follow(splash, ErrorActivity.class);
    }

    @Test
    public void logInByEmailKeepsTheSession() throws Exception {
        // newMember registers with password secret123; the first try below uses a wrong one.
        String email = newMember("Login");
        ActivityController<SplashActivity> controller = openSplash();
        SplashActivity splash = controller.get();
        splash.findViewById(R.id.splashAlreadyHasAccountLayout).performClick();
        acceptTerms(controller);
        ((EditText) splash.findViewById(R.id.splashLoginEmail)).setText(email);
        typeDone(splash, R.id.splashLoginPassword, "secret1234");
        assertEquals("Wrong email or password.", nextAlert(splash));
        typeDone(splash, R.id.splashLoginPassword, "secret123");
        waitFor("main screen", () -> shadowOf(splash).peekNextStartedActivity() != null);
        // MainActivity, now holding a session, goes straight on to the main screen.
        follow(follow(splash, MainActivity.class), SlideActivity.class);

        // the next start of the app reads the session back
        NicheApplication application = (NicheApplication) RuntimeEnvironment.getApplication();
        // Clearing the user and running onCreate again makes the application read the session back
        // from its storage.
        application.setUser(null);
        application.onCreate();
        ProfileItem stored = application.getCurrentUser();
        // A status of 1 shows that the stored auth is still accepted by the backend.
        assertEquals(1, call("a", "user.full_profile", "auth", stored.auth).get("status").getAsInt());
        // A fresh login by another client must yield the same md5 as the stored session.
        assertEquals(logIn(email).md5, stored.md5);
        follow(launch(MainActivity.class).get(), SlideActivity.class);
    }

    @Test
    public void withoutNetworkTheStartAsksToRetryOrQuit() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is kept so it can be restored later in this test.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        MainActivity main = launch(MainActivity.class).get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("No network detected."));
        // The negative button quits; idling the looper lets the click's work run.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());

        main = launch(MainActivity.class).get();
        // Retry while still offline asks again
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // While still offline, Retry starts nothing and the dialog asks again.
        assertNull(shadowOf(main).getNextStartedActivity());
        shadowOf(connectivity).setActiveNetworkInfo(network);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Once online, Retry goes on to the splash screen, as no member is stored.
        follow(main, SplashActivity.class);
        // once online the start goes on as usual, with the push registration
        MainActivity started = main;
        // The registration id lands in MainActivity's preferences only after the push registration
        // finishes.
        waitFor("push registration", () -> !started.getSharedPreferences("MainActivity", Context.MODE_PRIVATE)
                .getString(MainActivity.PROPERTY_REG_ID, "").isEmpty());
    }

    /** Without a location provider the sign-up asks for the city. */
    private static void locationOff() {
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Both providers are turned off, so neither GPS nor the network can give a position.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
    }

    /** Presses the device's Back key: the screen draws its frames before the key comes up. */
    private static void pressBack(Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Idling between down and up lets queued frames run before the key is released.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** Taps a row of one of the birthday lists. */
    private static void tapRow(Activity activity, int list, int position, int row) {
        ListView view = activity.findViewById(list);
        // Builds a fresh row for the position from the adapter, so the row need not be laid out or
        // scrolled into view before its inner layout is clicked.
        View item = view.getAdapter().getView(position, null, view);
        item.findViewById(row).performClick();
    }

    /** Types three letters of a city and picks the first suggestion. */
    private static void pickCity(SplashActivity splash) {
        waitFor("location step", () -> splash.findViewById(R.id.splashEditLocation) != null);
        AutoCompleteTextView city = splash.findViewById(R.id.splashEditLocation);
        city.setText("Chi");
        waitFor("city suggestions", city::isPopupShowing);
        // Selecting the first entry, then completing, fills the field as a tap on that suggestion
        // would.
        city.setListSelection(0);
        city.performCompletion();
    }
}
