package com.daltetix;

import com.daltetix.activities.SlideActivity;
import com.daltetix.activities.SplashActivity;
import com.daltetix.objects.ProfileItem;
import com.daltetix.utils.SettingsManager;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertNotNull;

/** Job 1, the start: MainActivity opens the splash screen, or the main screen for a stored user. */
public class StartTest extends AppTest {

    @Test
    public void withoutStoredUserOpensSplash() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SplashActivity splash = follow(main, SplashActivity.class);
        assertNotNull(splash.findViewById(R.id.splashSignUpEmail));
        System.out.println("The screen shows:\n" + screenText(splash));
    }

    @Test
    public void withStoredUserOpensMainScreen() throws Exception {
        JsonObject login = call("a", "user.login", "email", "chris@example.com", "password", "secret123");
        ProfileItem user = new ProfileItem();
        user.duid = login.getAsJsonObject("result").get("duid").getAsString();
        user.md5 = login.getAsJsonObject("result").get("md5").getAsString();
        user.auth = login.get("auth").getAsString();
        NicheApplication application = (NicheApplication) RuntimeEnvironment.getApplication();
        SettingsManager.saveUser(user, application);
        application.onCreate();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SlideActivity slide = follow(main, SlideActivity.class);
        assertNotNull(slide.findViewById(R.id.pager));
    }
}
