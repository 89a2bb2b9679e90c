package com.daltetix;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.ImageView;

import com.daltetix.activities.FeedbackActivity;
import com.daltetix.activities.ProfileActivity;
import com.daltetix.activities.SettingsActivity;
import com.daltetix.activities.SlideActivity;
import com.daltetix.apis.DataProvider;
import com.daltetix.components.SlidePager;
import com.daltetix.fragments.ChatGridFragment;
import com.daltetix.fragments.MatchGameFragment;
import com.daltetix.utils.EventBus;
import com.squareup.otto.Bus;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 6, the main screen: menu, center and messages pages, the toolbar, back, the menu rows, the message icon. */
public class MainScreenTest extends AppTest {

    @Before
    public void loggedOut() throws Exception {
        freshProcess();
    }

    /**
     * Clears what the app keeps for the whole process: the lists that logging out clears, and the
     * subscribers that earlier tests' screens left on the app's bus (Robolectric never stops them).
     */
    static void freshProcess() throws Exception {
        DataProvider.getInstance().setMessagesList(null);
        DataProvider.getInstance().getMatchGameItems().clear();
        Field bus = EventBus.class.getDeclaredField("bus");
        Field handlers = Bus.class.getDeclaredField("handlersByType");
        bus.setAccessible(true);
        handlers.setAccessible(true);
        ((Map<?, ?>) handlers.get(bus.get(null))).clear();
    }

    @Test
    public void toolbarMovesBetweenPagesAndBackReturnsToCenter() throws Exception {
        SlideActivity slide = openMainScreen(newMember("Toolbar"));
        SlidePager pager = slide.findViewById(R.id.pager);
        assertEquals(1, pager.getCurrentItem());

        tap(slide, R.id.leftButton);
        assertEquals(0, pager.getCurrentItem());
        tap(slide, R.id.leftMenuCloseButton);
        assertEquals(1, pager.getCurrentItem());
        tap(slide, R.id.rightButton);
        assertEquals(2, pager.getCurrentItem());
        tap(slide, R.id.rightMenuCloseButton);
        assertEquals(1, pager.getCurrentItem());

        tap(slide, R.id.leftButton);
        slide.onBackPressed();
        settle(slide);
        assertEquals(1, pager.getCurrentItem());
        tap(slide, R.id.rightButton);
        slide.onBackPressed();
        settle(slide);
        assertEquals(1, pager.getCurrentItem());
        assertFalse(slide.isFinishing());
        slide.onBackPressed();
        assertTrue(slide.isFinishing());
    }

    @Test
    public void menuRowsOpenWhatTheyName() throws Exception {
        SlideActivity slide = openMainScreen(newMember("Menu"));
        SlidePager pager = slide.findViewById(R.id.pager);
        assertTrue(centerOf(slide) instanceof ChatGridFragment);

        tap(slide, R.id.leftButton);
        tap(slide, R.id.leftMenuHome);
        assertEquals(1, pager.getCurrentItem());
        assertTrue(centerOf(slide) instanceof MatchGameFragment);
        tap(slide, R.id.leftButton);
        tap(slide, R.id.leftMenuNearby);
        assertEquals(1, pager.getCurrentItem());
        assertTrue(centerOf(slide) instanceof ChatGridFragment);
        tap(slide, R.id.leftButton);
        tap(slide, R.id.leftMenuChat);
        assertEquals(2, pager.getCurrentItem());
        tap(slide, R.id.rightMenuCloseButton);

        assertEquals(ProfileActivity.class.getName(), started(slide, R.id.leftMenuProfile).getComponent().getClassName());
        assertEquals(SettingsActivity.class.getName(), started(slide, R.id.leftMenuSettings).getComponent().getClassName());
        assertEquals(FeedbackActivity.class.getName(), started(slide, R.id.leftMenuFeedback).getComponent().getClassName());
        Intent invite = started(slide, R.id.leftMenuInvite);
        assertEquals(Intent.ACTION_SEND, ((Intent) invite.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        tap(slide, R.id.leftMenuMobile);
        Dialog agreement = ShadowDialog.getLatestDialog();
        assertTrue(agreement.isShowing());
        agreement.findViewById(R.id.loginAlertOkButton).performClick();
        Intent web = shadowOf(slide).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertTrue(web.getDataString().contains("/public/login?md5="));
    }

    @Test
    public void messageIconShowsUnreadMessages() throws Exception {
        String me = newMember("Icon");
        call("a", "messaging.send_message", "auth", MatchGameTest.login(newMember("Sender"))[0],
                "to_duid", MatchGameTest.login(me)[1], "msg_txt", "Hello there");

        SlideActivity slide = openMainScreen(me);
        ImageView icon = slide.findViewById(R.id.rightButton);
        waitFor("the unread icon", () -> shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.nav_message_with_notification);
    }

    /** Taps the view, then lets the pager's slide run to its end. */
    static void tap(SlideActivity slide, int id) {
        slide.findViewById(id).performClick();
        settle(slide);
    }

    /** Runs the screen's frames for a second: Robolectric draws none, and the pager scrolls as it draws. */
    static void settle(SlideActivity slide) {
        SlidePager pager = slide.findViewById(R.id.pager);
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            pager.computeScroll();
        }
    }

    private static Intent started(SlideActivity slide, int row) {
        tap(slide, R.id.leftButton);
        tap(slide, row);
        return shadowOf(slide).getNextStartedActivity();
    }

    /** The center page's fragment, when it shows. */
    private static Fragment centerOf(SlideActivity slide) {
        Fragment center = ((SlideActivity.SectionsPagerAdapter) ((SlidePager) slide.findViewById(R.id.pager)).getAdapter()).getItem(1);
        return center.isVisible() ? center : null;
    }
}
