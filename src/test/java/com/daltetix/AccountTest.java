package com.daltetix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;

import com.daltetix.activities.CameraActivity;
import com.daltetix.activities.ChatActivity;
import com.daltetix.activities.ErrorActivity;
import com.daltetix.activities.SlideActivity;
import com.daltetix.activities.SplashActivity;
import com.daltetix.components.SlidePager;
import com.daltetix.objects.ProfileItem;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1 to 4: the start, the agreement, sign up by email, log in and the kept session. */
public class AccountTest extends AppTest {

    @Test
    public void signUpByEmailFromTheStart() throws Exception {
        locationOff();
        ActivityController<SplashActivity> controller = openSplash();
        SplashActivity splash = controller.get();
        splash.findViewById(R.id.splashSignUpEmail).performClick();
        agree(controller);

        String name = "Newbie" + System.nanoTime() % 100000;
        typeDone(splash, R.id.splashEditName, name);
        waitFor("birthday step", () -> splash.findViewById(R.id.splashYearList) != null);
        tap(splash, R.id.splashYearList, 90, R.id.splashYearItemLayout);
        tap(splash, R.id.splashMonthList, 2, R.id.splashMonthItemLayout);
        tap(splash, R.id.splashDayList, 14, R.id.splashDayItemLayout);
        splash.findViewById(R.id.splashNextButton).performClick();
        typeDone(splash, R.id.splashEditEmail, name.toLowerCase() + "@example.com");
        waitFor("password step", () -> splash.findViewById(R.id.splashEditPassword) != null);
        typeDone(splash, R.id.splashEditPassword, "secret123");
        pickCity(splash);
        splash.findViewById(R.id.splashNextButton).performClick();

        // the picture comes from the gallery through CameraActivity
        CameraActivity camera = follow(splash, CameraActivity.class);
        camera.findViewById(R.id.camFromGallery).performClick();
        Intent gallery = shadowOf(camera).getNextStartedActivity();
        File picture = new File(camera.getCacheDir(), "me.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(camera).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        assertTrue(camera.isFinishing());
        // CameraActivity finishes without setting a result: the splash screen gets its request code back
        shadowOf(splash).receiveResult(new Intent(splash, CameraActivity.class), Activity.RESULT_CANCELED, null);

        // without a location provider the app says so, then registers with the chosen city
        assertEquals("Please adjust your location settings and try again.", nextAlert(splash));
        // the location update after the upload may say it once more, before or after the thanks page
        Intent[] started = new Intent[1];
        waitFor("thanks page", () -> (started[0] = shadowOf(splash).getNextStartedActivity()) != null
                && Intent.ACTION_VIEW.equals(started[0].getAction()));
        Intent thanks = started[0];
        ProfileItem me = ((NicheApplication) splash.getApplication()).getUser_2();
        assertTrue(thanks.getDataString().startsWith(Constants.REGISTER_THANKS_URL + "?"));
        assertEquals(me.md5, thanks.getData().getQueryParameter("user_id"));
        waitFor("picture upload", () -> profile(me).getAsJsonArray("photos").size() == 1);
        JsonObject full = call("a", "user.full_profile", "auth", me.auth).getAsJsonObject("result");
        assertEquals(name, full.get("username").getAsString());
        assertEquals("1990-03-15", full.get("birth_date").getAsString());
        assertEquals("Chicago", full.get("city_name").getAsString());
    }

    @Test
    public void signUpChecksStopOnEachStep() throws Exception {
        locationOff();
        SplashActivity splash = openSplash().get();
        agreed(splash);
        splash.findViewById(R.id.splashSignUpEmail).performClick();

        typeDone(splash, R.id.splashEditName, "Ann!");
        // the character rule is checked here, before any server call
        Intent local = shadowOf(splash).getNextStartedActivity();
        assertEquals("Only alphanumeric characters plus - and _ are allowed.", local.getStringExtra("errorMessage"));
        typeDone(splash, R.id.splashEditName, "jordan");
        assertEquals("This username is already taken.", nextAlert(splash));
        AutoCompleteTextView name = splash.findViewById(R.id.splashEditName);
        waitFor("name suggestions", name::isPopupShowing);
        assertTrue(name.getAdapter().getItem(0).toString().startsWith("jordan"));
        typeDone(splash, R.id.splashEditName, "Ann" + System.nanoTime() % 100000);
        waitFor("birthday step", () -> splash.findViewById(R.id.splashYearList) != null);
        splash.findViewById(R.id.splashNextButton).performClick();

        typeDone(splash, R.id.splashEditEmail, "jordan@example.com");
        assertEquals("This email address is already registered.", nextAlert(splash));
        typeDone(splash, R.id.splashEditEmail, "ann" + System.nanoTime() % 100000 + "@example.com");
        waitFor("password step", () -> splash.findViewById(R.id.splashEditPassword) != null);
        typeDone(splash, R.id.splashEditPassword, "12345");
        assertEquals("Your password must be at least 6 characters long.", nextAlert(splash));
        typeDone(splash, R.id.splashEditPassword, "secret123");
        waitFor("location step", () -> splash.findViewById(R.id.splashEditLocation) != null);
        splash.findViewById(R.id.splashNextButton).performClick();
        assertEquals("No GPS location and no city selected. Please select a city and try again.", nextAlert(splash));
    }

    @Test
    public void declinedAgreementOpensTheTermsAndKeepsAsking() {
        ActivityController<SplashActivity> controller = openSplash();
        SplashActivity splash = controller.get();
        splash.findViewById(R.id.splashAlreadyHasAccountLayout).performClick();
        ErrorActivity terms = follow(splash, ErrorActivity.class);
        terms.findViewById(R.id.loginAlertCancelButton).performClick();
        Intent page = shadowOf(terms).getNextStartedActivity();
        assertEquals(terms.getString(R.string.url_agreement), page.getDataString());
        assertFalse(terms.isFinishing());

        controller.pause().resume();
        assertTrue(splash.findViewById(R.id.splashSignUpEmail).isShown());
        splash.findViewById(R.id.splashAlreadyHasAccountLayout).performClick();
        follow(splash, ErrorActivity.class);
    }

    @Test
    public void logInByEmailKeepsTheSession() throws Exception {
        String email = newMember("Login");
        ActivityController<SplashActivity> controller = openSplash();
        SplashActivity splash = controller.get();
        splash.findViewById(R.id.splashAlreadyHasAccountLayout).performClick();
        agree(controller);
        ((EditText) splash.findViewById(R.id.splashLoginEmail)).setText(email);
        typeDone(splash, R.id.splashLoginPassword, "secret1234");
        assertEquals("Wrong email or password.", nextAlert(splash));
        typeDone(splash, R.id.splashLoginPassword, "secret123");
        waitFor("main screen", () -> shadowOf(splash).peekNextStartedActivity() != null);
        follow(follow(splash, MainActivity.class), SlideActivity.class);

        // the next start of the app reads the session back
        NicheApplication application = (NicheApplication) RuntimeEnvironment.getApplication();
        application.setUser(null);
        application.onCreate();
        ProfileItem stored = application.getUser_2();
        assertEquals(1, call("a", "user.full_profile", "auth", stored.auth).get("status").getAsInt());
        assertEquals(call("a", "user.login", "email", email, "password", "secret123")
                .getAsJsonObject("result").get("md5").getAsString(), stored.md5);
        follow(Robolectric.buildActivity(MainActivity.class).setup().get(), SlideActivity.class);
    }

    @Test
    public void backInTheForegroundRefreshesTheLoginAndShowsTheServersPopup() throws Exception {
        storeLogin(newMember("Back"));
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ActivityController<SlideActivity> slide = Robolectric.buildActivity(SlideActivity.class,
                shadowOf(main.get()).getNextStartedActivity()).setup();
        main.pause().stop().destroy();
        slide.pause().stop();
        slide.restart().resume();
        // the second login of the member: the server asks for the rating popup
        waitFor("rating dialog", () -> slide.get().getSupportFragmentManager().findFragmentByTag("rating_dialog") != null);
    }

    @Test
    public void withoutNetworkTheStartAsksToRetryOrQuit() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("No network detected."));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());

        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(connectivity).setActiveNetworkInfo(network);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        follow(main, SplashActivity.class);
        // once online the start goes on as usual, with the push registration
        MainActivity started = main;
        waitFor("push registration", () -> !started.getSharedPreferences("MainActivity", Context.MODE_PRIVATE)
                .getString(MainActivity.PROPERTY_REG_ID, "").isEmpty());
    }

    @Test
    public void pushRouteToMessagesIsHandedToTheMainScreen() throws Exception {
        storeLogin(newMember("Route"));
        Intent push = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("route", "messages").putExtra("thread_id", "7");
        SlideActivity slide = follow(Robolectric.buildActivity(MainActivity.class, push).setup().get(), SlideActivity.class);
        assertEquals(2, ((SlidePager) slide.findViewById(R.id.pager)).getCurrentItem());
        Intent chat = shadowOf(slide).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("7", chat.getStringExtra("thread_id"));
    }

    /** Starts the app with no stored member: MainActivity opens the splash screen. */
    /** Without a location provider the sign-up asks for the city. */
    private static void locationOff() {
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
    }

    private static ActivityController<SplashActivity> openSplash() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class, next).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return controller;
    }

    /** Accepts the terms screen that the first tap opened; the splash screen comes back. */
    private static void agree(ActivityController<SplashActivity> controller) {
        follow(controller.get(), ErrorActivity.class).findViewById(R.id.loginAlertOkButton).performClick();
        controller.pause().resume();
    }

    private static void agreed(Activity activity) {
        activity.getSharedPreferences(SplashActivity.AGREEMENT_PREF_KEY, Context.MODE_PRIVATE).edit()
                .putBoolean(SplashActivity.AGREEMENT_VALUE_KEY, true).commit();
    }

    private static void typeDone(Activity activity, int field, String text) {
        EditText edit = activity.findViewById(field);
        edit.setText(text);
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    /** Taps a row of one of the birthday lists. */
    private static void tap(Activity activity, int list, int position, int row) {
        ListView view = activity.findViewById(list);
        View item = view.getAdapter().getView(position, null, view);
        item.findViewById(row).performClick();
    }

    /** Types three letters of a city and picks the first suggestion. */
    private static void pickCity(SplashActivity splash) {
        waitFor("location step", () -> splash.findViewById(R.id.splashEditLocation) != null);
        AutoCompleteTextView city = splash.findViewById(R.id.splashEditLocation);
        city.setText("Chi");
        waitFor("city suggestions", city::isPopupShowing);
        city.setListSelection(0);
        city.performCompletion();
    }

    /** Waits for the alert screen that the activity opens and returns its message. */
    private static String nextAlert(Activity activity) {
        waitFor("alert", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent alert = shadowOf(activity).getNextStartedActivity();
        assertEquals(ErrorActivity.class.getName(), alert.getComponent().getClassName());
        return alert.getStringExtra("errorMessage");
    }

    private static JsonObject profile(ProfileItem me) {
        try {
            return call("a", "user.profile", "auth", me.auth, "profile_duid", me.duid).getAsJsonObject("result");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
