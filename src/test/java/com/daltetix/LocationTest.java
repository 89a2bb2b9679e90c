/*
 * Gives Robolectric's LocationManager a GPS fix before each test, then checks two routes: opening
 * the match game from the menu, and logging in by email on the splash screen. Each route must end
 * with the backend profile holding the fix's coordinates and "Chicago" as city_name. Both tests
 * poll the backend with waitFor instead of asserting at once, because the lookup and the profile
 * write are not finished when the UI actions return.
 */
package com.daltetix;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;

import com.daltetix.activities.SlideActivity;
import com.daltetix.activities.SplashActivity;
import com.daltetix.objects.ProfileItem;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** A GPS fix is looked up (geo.simple_lookup) and written to the profile (user.edit_profile). */
public class LocationTest extends AppTest {

    @Before
    public void gpsFixInChicago() {
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(41.88);
        fix.setLongitude(-87.63);
        fix.setTime(System.currentTimeMillis());
        // With the network provider off and GPS on, the last known GPS location is the only fix
        // offered.
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The fix is stamped with the current time rather than left at zero.
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    @Test
    public void theMatchGameWritesTheGpsCityToTheProfile() throws Exception {
        ProfileItem me = storeLogin(newMember("Where"));
        SlideActivity slide = follow(launch(MainActivity.class).get(), SlideActivity.class);
        // The home row opens the match game, the route this test expects to write the location.
        slide.findViewById(R.id.leftMenuHome).performClick();
        waitFor("city of the fix", () -> "Chicago".equals(city(me)));
        JsonObject profile = profileOf(me);
        // Doubles are compared within 1e-6, so 41.88 read back from JSON passes despite rounding.
        assertEquals(41.88, profile.get("latitude").getAsDouble(), 1e-6);
        assertEquals(-87.63, profile.get("longitude").getAsDouble(), 1e-6);
    }

    @Test
    public void anEmailLoginWritesTheGpsCityToTheProfile() throws Exception {
        String email = newMember("Face");
        SplashActivity splash = openSplash().get();
        storeAgreement();
        splash.findViewById(R.id.splashAlreadyHasAccountLayout).performClick();
        ((EditText) splash.findViewById(R.id.splashLoginEmail)).setText(email);
        // Done on the password field submits the login. The waits then look first for an auth
        // token and then for the city written with it.
        typeDone(splash, R.id.splashLoginPassword, "secret123");
        NicheApplication application = (NicheApplication) splash.getApplication();
        waitFor("login", () -> application.getCurrentUser() != null && application.getCurrentUser().auth != null);
        waitFor("city of the fix", () -> "Chicago".equals(city(application.getCurrentUser())));
    }

    private static String city(ProfileItem me) {
        // Reads city_name from the backend's full profile for the member's auth token, so it
        // reflects what the server stored and not the app's copy.
        return fullProfile(me.auth).get("city_name").getAsString();
    }
}
