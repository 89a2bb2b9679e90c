/*
 * Checks where MainActivity leads at start: with no stored user it opens the splash screen with
 * its email sign-up button, and with a stored user openMainScreen reaches SlideActivity with its
 * pager.
 */
package com.daltetix;

import com.daltetix.activities.SlideActivity;
import com.daltetix.activities.SplashActivity;

import org.junit.Test;

import static org.junit.Assert.assertNotNull;

/** The start: MainActivity opens the splash screen, or the main screen for a stored user. */
public class StartTest extends AppTest {

    @Test
    public void withoutStoredUserOpensSplash() {
        MainActivity main = launch(MainActivity.class).get();
        SplashActivity splash = follow(main, SplashActivity.class);
        assertNotNull(splash.findViewById(R.id.splashSignUpEmail));
        // Prints the splash text for reading in the test output.
        System.out.println("The screen shows:\n" + screenText(splash));
    }

    @Test
    public void withStoredUserOpensMainScreen() throws Exception {
        SlideActivity slide = openMainScreen("chris@example.com");
        assertNotNull(slide.findViewById(R.id.pager));
    }
}
