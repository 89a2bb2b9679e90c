package com.daltetix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.squareup.otto.Bus;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

import com.daltetix.activities.CameraActivity;
import com.daltetix.activities.ErrorActivity;
import com.daltetix.activities.SlideActivity;
import com.daltetix.activities.SplashActivity;
import com.daltetix.apis.DataProvider;
import com.daltetix.apis.ServerApi;
import com.daltetix.components.SlidePager;
import com.daltetix.fragments.ProfileFragment;
import com.daltetix.objects.ProfileItem;
import com.daltetix.utils.EventBus;
import com.daltetix.utils.SettingsManager;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: the app runs under Robolectric against the backend stand-in, started once
 * on a free port of this machine; the app is pointed at it through Constants before its first
 * ServerApi is made. Every test starts with the app's process-wide state fresh, and every screen
 * that it opens is closed after it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static BackendServer backend;
    /** The screens the test opened, closed after it: left open, they would stay on the app's bus. */
    private static final List<ActivityController<?>> opened = new ArrayList<>();

    @BeforeClass
    public static void startBackend() throws Exception {
        if (backend == null) {
            backend = BackendServer.start(0);
        }
        pointAppAt(backend);
    }

    protected static void pointAppAt(BackendServer server) {
        Constants.ENDPOINT = server.url();
        Constants.METHOD_ENDPOINT = Constants.ENDPOINT + "/main.php";
    }

    @Before
    public void freshApplication() throws Exception {
        // Robolectric makes a new Application per test, but static singletons keep the old one,
        // and the old one's message polling would go on with an earlier test's login
        Field serverApi = NicheApplication.class.getDeclaredField("serverApi");
        serverApi.setAccessible(true);
        if (serverApi.get(null) != null) {
            ((ServerApi) serverApi.get(null)).setPoolStatus(false);
        }
        serverApi.set(null, null);
        Constructor<DataProvider> dataProvider = DataProvider.class.getDeclaredConstructor();
        dataProvider.setAccessible(true);
        setStatic(DataProvider.class, "dataProvider", dataProvider.newInstance());
        setStatic(NicheApplication.class, "picassoInstance", null);
        setStatic(ProfileFragment.class, "uploading", false);
        // subscribers of screens that no test closed (an earlier test that failed half way)
        Field bus = EventBus.class.getDeclaredField("bus");
        bus.setAccessible(true);
        for (String subscribers : new String[]{"handlersByType", "producersByType"}) {
            Field map = Bus.class.getDeclaredField(subscribers);
            map.setAccessible(true);
            ((Map<?, ?>) map.get(bus.get(null))).clear();
        }
    }

    /** Closes what the test opened, newest first, as leaving the app does (screens a test closed stay as they are), and the test's Picasso. */
    @After
    public void closeScreens() {
        try {
            for (int i = opened.size() - 1; i >= 0; i--) {
                opened.get(i).close();
            }
        } finally {
            opened.clear();
            if (NicheApplication.picassoInstance != null) {
                NicheApplication.picassoInstance.shutdown(); // its threads would outlive the test and slow down every later one
            }
        }
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Calls the backend as another client would: pairs of name and value; returns its answer. */
    protected static JsonObject call(String... params) {
        try {
            StringBuilder query = new StringBuilder();
            for (int i = 0; i < params.length; i += 2) {
                query.append(i == 0 ? "?" : "&").append(params[i]).append('=')
                        .append(URLEncoder.encode(params[i + 1], "UTF-8"));
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(Constants.METHOD_ENDPOINT + query).openConnection();
            connection.setRequestMethod("POST");
            // a kept-alive connection waits about 40 ms for each answer (delayed ACKs); a new one does not
            connection.setRequestProperty("Connection", "close");
            try (InputStreamReader in = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                return JsonParser.parseReader(in).getAsJsonObject();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static int members;

    /** Registers a new member on the backend, in New York, and returns its email (password secret123). */
    protected static String newMember(String name) throws Exception {
        String username = name + (++members) + System.nanoTime() % 100000;
        String email = username.toLowerCase() + "@example.com";
        JsonObject answer = call("a", "user.register", "username", username, "email", email,
                "password", "secret123", "gender", "man", "seeking", "man", "birth_date", "1991-06-01",
                "latitude", "40.7128", "longitude", "-74.0060");
        if (answer.get("status").getAsInt() != 1) {
            fail("could not register " + username + ": " + answer);
        }
        return email;
    }

    /** Logs the member in on the backend as another client would: its session (auth, duid, md5) and name. */
    protected static ProfileItem logIn(String email) {
        JsonObject login = call("a", "user.login", "email", email, "password", "secret123");
        ProfileItem member = new ProfileItem();
        member.duid = login.getAsJsonObject("result").get("duid").getAsString();
        member.md5 = login.getAsJsonObject("result").get("md5").getAsString();
        member.name = login.getAsJsonObject("result").get("username").getAsString();
        member.auth = login.get("auth").getAsString();
        return member;
    }

    /** Logs the member in on the backend and stores the session as the app keeps it, then starts the app anew. */
    protected static ProfileItem storeLogin(String email) throws Exception {
        ProfileItem user = logIn(email);
        NicheApplication application = (NicheApplication) RuntimeEnvironment.getApplication();
        SettingsManager.saveUser(user, application);
        application.onCreate();
        return user;
    }

    /** The member's profile as the backend shows it to the member (user.profile). */
    protected static JsonObject profileOf(ProfileItem member) {
        return call("a", "user.profile", "auth", member.auth, "profile_duid", member.duid).getAsJsonObject("result");
    }

    /** The full profile of the member with this session (user.full_profile). */
    protected static JsonObject fullProfile(String auth) {
        return call("a", "user.full_profile", "auth", auth).getAsJsonObject("result");
    }

    /** Another member writes to the given one on the backend, as that member's app would; returns the answer. */
    protected static JsonObject sendMessage(String fromEmail, String toEmail, String text) {
        return call("a", "messaging.send_message", "auth", logIn(fromEmail).auth, "to_duid", logIn(toEmail).duid, "msg_txt", text);
    }

    /** The member's threads as the backend lists them. */
    protected static String threadsOf(String email) {
        return call("a", "messaging.messages", "auth", logIn(email).auth).get("result").toString();
    }

    /** The whole grid that the member with this auth sees. */
    protected static Iterable<JsonElement> grid(String auth) {
        return call("a", "chatgrid.get_grid", "auth", auth, "items_per_page", "100000")
                .getAsJsonObject("result").getAsJsonArray("users");
    }

    /** The member votes NO on everyone else the backend knows, so only the given members are dealt. */
    protected static void passAllBut(String auth, String... keep) {
        for (JsonElement user : grid(auth)) {
            String duid = user.getAsJsonObject().get("duid").getAsString();
            if (!List.of(keep).contains(duid)) {
                call("a", "wanttomeet.rate_user", "auth", auth, "rated", duid, "rating", "NO");
            }
        }
    }

    /** What the backend stand-in took in and keeps in the named list (reports, feedback), as it stands now. */
    @SuppressWarnings("unchecked")
    protected static List<String[]> backendRecords(String name) {
        try {
            Field records = BackendServer.class.getDeclaredField(name);
            records.setAccessible(true);
            synchronized (backend) {
                return new ArrayList<>((List<String[]>) records.get(backend));
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Builds and sets up the activity as the system starts it for the intent (none: from the launcher); closed after the test. */
    protected static <T extends Activity> ActivityController<T> launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        opened.add(controller);
        return controller.setup();
    }

    protected static <T extends Activity> ActivityController<T> launch(Class<T> type) {
        return launch(type, null);
    }

    /** Opens the activity that the given one started last, as the system would; closed after the test. */
    protected static <T extends Activity> ActivityController<T> open(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started from " + from.getClass().getSimpleName(), next);
        if (!type.getName().equals(next.getComponent().getClassName())) {
            fail("started " + next.getComponent().getClassName() + ", not " + type.getName());
        }
        return launch(type, next);
    }

    /** The activity that the given one started last, opened as the system would. */
    protected static <T extends Activity> T follow(Activity from, Class<T> type) {
        return open(from, type).get();
    }

    /** Starts the app with no stored member: MainActivity opens the splash screen, whose intro then plays. */
    protected static ActivityController<SplashActivity> openSplash() {
        ActivityController<SplashActivity> splash = open(launch(MainActivity.class).get(), SplashActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return splash;
    }

    /** Starts the app with the member's stored session: MainActivity opens the main screen. */
    protected static SlideActivity openMainScreen(String email) throws Exception {
        storeLogin(email);
        return follow(launch(MainActivity.class).get(), SlideActivity.class);
    }

    /** The main screen of the member on its messages page, once the threads are in. */
    protected static PullToRefreshListView openMessages(String email, int threads) throws Exception {
        SlideActivity slide = openMainScreen(email);
        slide.findViewById(R.id.rightButton).performClick();
        PullToRefreshListView list = slide.findViewById(R.id.matchesList);
        waitFor(threads + " threads", () -> list.getCount() == threads);
        return list;
    }

    /** Stores the accepted agreement, as the terms screen's OK does. */
    protected static void storeAgreement() {
        RuntimeEnvironment.getApplication().getSharedPreferences(SplashActivity.AGREEMENT_PREF_KEY, Context.MODE_PRIVATE)
                .edit().putBoolean(SplashActivity.AGREEMENT_VALUE_KEY, true).commit();
    }

    /** Accepts the terms screen that the splash screen's first tap opened; the splash screen comes back. */
    protected static void acceptTerms(ActivityController<SplashActivity> splash) {
        follow(splash.get(), ErrorActivity.class).findViewById(R.id.loginAlertOkButton).performClick();
        splash.pause().resume();
    }

    /** Waits for the alert screen that the activity opens and returns its message. */
    protected static String nextAlert(Activity activity) {
        waitFor("alert", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent alert = shadowOf(activity).getNextStartedActivity();
        assertEquals(ErrorActivity.class.getName(), alert.getComponent().getClassName());
        return alert.getStringExtra("errorMessage");
    }

    protected static void typeDone(Activity activity, int field, String text) {
        EditText edit = activity.findViewById(field);
        edit.setText(text);
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    /** Taps "from gallery" on the camera screen; the gallery hands back a width x height JPEG file. */
    protected static void pickFromGallery(CameraActivity camera, int width, int height) throws IOException {
        File file = File.createTempFile("picked", ".jpg", camera.getCacheDir());
        Files.write(file.toPath(), jpeg(width, height));
        pickFromGallery(camera, Uri.fromFile(file));
    }

    protected static void pickFromGallery(CameraActivity camera, Uri picked) {
        camera.findViewById(R.id.camFromGallery).performClick();
        Intent gallery = shadowOf(camera).getNextStartedActivity();
        shadowOf(camera).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
    }

    protected static byte[] jpeg(int width, int height) {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        return jpeg.toByteArray();
    }

    /** Taps the view on the main screen, then lets the pager's slide run to its end. */
    protected static void tap(SlideActivity slide, int id) {
        slide.findViewById(id).performClick();
        settle(slide);
    }

    /** Runs the screen's frames for a second: Robolectric draws none, and the pager scrolls as it draws. */
    protected static void settle(SlideActivity slide) {
        SlidePager pager = slide.findViewById(R.id.pager);
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            pager.computeScroll();
        }
    }

    /** Runs the main looper until the condition holds, as the app's answers arrive on it. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The texts that the screen shows, one line each. */
    protected static String screenText(Activity activity) {
        StringBuilder text = new StringBuilder();
        collectText(activity.getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void collectText(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectText(group.getChildAt(i), text);
            }
        }
    }
}
