/*
 * Tests SettingsActivity opened from the main screen's left menu: the changes made there are
 * stored locally in SettingsManager and sent to the backend when the screen is left. openSettings
 * gives the controller of that screen. ask and answers read the backend's view with the member's
 * own session, and the tests poll them with waitFor because the sending finishes after the screen
 * closes. The filter lists, a rotation during a list, log out, and the help and survey pages are
 * covered too.
 */
package com.daltetix;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.daltetix.activities.SettingsActivity;
import com.daltetix.activities.SlideActivity;
import com.daltetix.activities.SplashActivity;
import com.daltetix.utils.SettingsManager;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings: opened from the menu, saved locally and sent to the backend; log out. */
public class SettingsTest extends AppTest {

    /** The main screen of the member, with the settings opened from its menu. */
    private static ActivityController<SettingsActivity> openSettings(String email) throws Exception {
        // The member must be logged in, since openMainScreen takes the email and the menu belongs
        // to the main screen.
        SlideActivity slide = openMainScreen(email);
        slide.findViewById(R.id.leftMenuSettings).performClick();
        // The click starts SettingsActivity; the test continues with open's controller for it.
        return open(slide, SettingsActivity.class);
    }

    /** The member's answer to action, asked with the app's own session. */
    private static JsonObject ask(String action) {
        // The auth of the app's current user, so the backend answers for the same member and
        // session the app used.
        String auth = ((NicheApplication) RuntimeEnvironment.getApplication()).getCurrentUser().auth;
        // Sends action under the "a" parameter with the auth, then unwraps the answer's "result"
        // object.
        return call("a", action, "auth", auth).getAsJsonObject("result");
    }

    private static boolean answers(String action, String key, String value) {
        // getAsString turns numbers and booleans into text too, so 50 matches "50" and false
        // matches "false".
        return value.equals(ask(action).get(key).getAsString());
    }

    @Test
    public void changesAreStoredAndSentWhenLeaving() throws Exception {
        ActivityController<SettingsActivity> controller = openSettings(newMember("Set"));
        SettingsActivity settings = controller.get();

        ((SeekBar) settings.findViewById(R.id.distanceBar)).setProgress(4);
        // The range bar's first child takes the drag from its left edge to its middle.
        View ages = ((ViewGroup) settings.findViewById(R.id.agesBar)).getChildAt(0);
        drag(ages, 0, ages.getWidth() / 2f);
        // The toggle switches pushes off, which the backend must later report as push_enabled
        // false.
        settings.findViewById(R.id.toggleNotifications).performClick();
        String shownAges = ((TextView) settings.findViewById(R.id.agesValue)).getText().toString();
        assertEquals("50 miles", ((TextView) settings.findViewById(R.id.distanceValue)).getText().toString());
        // The drag must have moved the lower age off 18.
        assertFalse(shownAges.startsWith("18 "));

        settings.findViewById(R.id.doneButton).performClick();
        // Leaving the screen, not the done click, is what has to send the settings, so the test
        // waits for the backend afterwards.
        controller.pause().stop().destroy();
        waitFor("user.mod_account_settings", () -> answers("user.get_account_settings", "search_distance", "50")
                && answers("user.get_account_settings", "push_enabled", "false"));
        // The shown range starts with the lower age, for example "25 - 99" gives "25".
        String ageStart = shownAges.split(" ")[0];
        waitFor("ages", () -> answers("user.full_profile", "age_start", ageStart));
        // The same lower age is stored locally as ageMin.
        assertEquals(Integer.parseInt(ageStart), SettingsManager.getSettings(settings).ageMin);

        // the stored values come back on the next visit, and the top step means unlimited
        controller = launch(SettingsActivity.class);
        SettingsActivity again = controller.get();
        assertEquals(shownAges, ((TextView) again.findViewById(R.id.agesValue)).getText().toString());
        SeekBar distance = again.findViewById(R.id.distanceBar);
        assertEquals(4, distance.getProgress());
        // The last step of the bar means no limit.
        distance.setProgress(distance.getMax());
        assertEquals("Unlimited", ((TextView) again.findViewById(R.id.distanceValue)).getText().toString());
        // Pausing stores and sends the new distance.
        controller.pause();
        // Unlimited is stored as 0, and the backend stub skips its distance filter when
        // searchDistance is 0.
        assertEquals(0, SettingsManager.getSettings(again).searchDistance);
        waitFor("unlimited distance", () -> answers("user.get_account_settings", "search_distance", "0"));
    }

    /**
     * One down, move and up sequence 10 ms apart, along the middle of the view, with x relative to
     * the view.
     */
    private static void drag(View view, float fromX, float toX) {
        long now = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, toX, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, toX, y, 0));
    }

    /** The filter rows are hidden in this build (SettingsFragment hides searchFiltersLayout); their lists still work. */
    @Test
    public void filterChosenInItsListIsSent() throws Exception {
        ActivityController<SettingsActivity> controller = openSettings(newMember("Filter"));
        SettingsActivity settings = controller.get();
        TextView summary = settings.findViewById(R.id.incomeFilterSelected);
        // Before any choice, the income row reports no filter.
        assertEquals("No filter", summary.getText().toString());

        settings.findViewById(R.id.incomeFilterLayout).performClick();
        ListView list = settings.findViewById(R.id.fragmentList);
        // Idling lets the opened list lay out its rows, so getChildAt finds them.
        shadowOf(Looper.getMainLooper()).idle();
        // Row index 2 is "Middle", and that index is what reaches the backend as lifestyle_range
        // "2".
        list.getChildAt(2).performClick();
        assertEquals("Middle", summary.getText().toString());

        ((View) list.getParent()).findViewById(R.id.doneButton).performClick();
        // After done the list is gone from the activity.
        assertNull(settings.findViewById(R.id.fragmentList));
        controller.pause().stop().destroy();
        waitFor("lifestyle_range", () -> answers("user.get_account_settings", "lifestyle_range", "2"));
    }

    @Test
    public void filterListOutlivesARotation() throws Exception {
        ActivityController<SettingsActivity> controller = openSettings(newMember("Turn"));
        controller.get().findViewById(R.id.incomeFilterLayout).performClick();
        controller.recreate(); // the device turned while the list shows
        SettingsActivity settings = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        // The recreated activity shows the same list, titled "Income" and holding its five rows.
        assertEquals("Income", ((TextView) settings.findViewById(R.id.fragmentTitle)).getText().toString());
        assertEquals(5, ((ListView) settings.findViewById(R.id.fragmentList)).getCount());
    }

    @Test
    public void logOutForgetsTheUserAndOpensSplash() throws Exception {
        ActivityController<SettingsActivity> controller = openSettings(newMember("Out"));
        SettingsActivity settings = controller.get();
        ((SeekBar) settings.findViewById(R.id.distanceBar)).setProgress(1);

        settings.findViewById(R.id.logoutLayout).performClick();
        Intent splash = shadowOf(settings).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TASK starts splash in a fresh task, so back can't return to settings
        // or the main screen.
        assertTrue((splash.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // The user is removed both from SettingsManager's storage and from the application.
        assertNull(SettingsManager.getUser(settings));
        assertNull(((NicheApplication) settings.getApplication()).getCurrentUser());
        // The stored search distance must be 20 after logging out.
        assertEquals(20, SettingsManager.getSettings(settings).searchDistance);
        controller.pause();
    }

    @Test
    public void helpAndSurveyPagesOpenInDialogs() throws Exception {
        SettingsActivity settings = openSettings(newMember("Help")).get();
        settings.findViewById(R.id.helpLayout).performClick();
        // Each click shows an AlertDialog whose WebView has loaded the page, which shownPage
        // reads.
        assertEquals("http://mobile.datingapp.example/help", shownPage());
        settings.findViewById(R.id.feedbackLayout).performClick();
        assertEquals("http://mobile.datingapp.example/survey", shownPage());
    }

    private static String shownPage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The dialog's view is cast to WebView, so a dialog with any other view fails the test
        // here.
        WebView page = (WebView) shadowOf(dialog).getView();
        return shadowOf(page).getLastLoadedUrl();
    }
}
