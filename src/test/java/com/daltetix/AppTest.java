package com.daltetix;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

import com.daltetix.activities.SlideActivity;
import com.daltetix.apis.DataProvider;
import com.daltetix.apis.ServerApi;
import com.daltetix.objects.ProfileItem;
import com.daltetix.utils.SettingsManager;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the job tests: the app runs under Robolectric against the backend stand-in, started once
 * on a free port of this machine; the app is pointed at it through Constants before its first
 * ServerApi is made.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static BackendServer backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        if (backend == null) {
            backend = BackendServer.start(0);
        }
        Constants.ENDPOINT = backend.url();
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
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Calls the backend as another client would: pairs of name and value; returns its answer. */
    protected static JsonObject call(String... params) throws Exception {
        StringBuilder query = new StringBuilder();
        for (int i = 0; i < params.length; i += 2) {
            query.append(i == 0 ? "?" : "&").append(params[i]).append('=')
                    .append(URLEncoder.encode(params[i + 1], "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(Constants.METHOD_ENDPOINT + query).openConnection();
        connection.setRequestMethod("POST");
        try (InputStreamReader in = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(in).getAsJsonObject();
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

    /** Logs the member in on the backend and stores the session as the app keeps it, then starts the app anew. */
    protected static ProfileItem storeLogin(String email) throws Exception {
        JsonObject login = call("a", "user.login", "email", email, "password", "secret123");
        ProfileItem user = new ProfileItem();
        user.duid = login.getAsJsonObject("result").get("duid").getAsString();
        user.md5 = login.getAsJsonObject("result").get("md5").getAsString();
        user.auth = login.get("auth").getAsString();
        NicheApplication application = (NicheApplication) RuntimeEnvironment.getApplication();
        SettingsManager.saveUser(user, application);
        application.onCreate();
        return user;
    }

    /** Starts the app with the member's stored session: MainActivity opens the main screen. */
    protected static SlideActivity openMainScreen(String email) throws Exception {
        storeLogin(email);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        return follow(main, SlideActivity.class);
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

    /** Starts the activity that the given one started last, as the system would. */
    protected static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started from " + from.getClass().getSimpleName(), next);
        if (!type.getName().equals(next.getComponent().getClassName())) {
            fail("started " + next.getComponent().getClassName() + ", not " + type.getName());
        }
        ActivityController<T> controller = Robolectric.buildActivity(type, next);
        return controller.setup().get();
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
