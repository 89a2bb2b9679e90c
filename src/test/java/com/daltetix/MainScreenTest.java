/*
 * Checks SlideActivity's three-page pager, where page 0 is the left menu, 1 is the center and 2 is
 * messages, as driven by the toolbar buttons, the menu close buttons, back presses and the left
 * menu rows. A row either swaps the center fragment, moves the pager, or starts another activity,
 * which is read back with getNextStartedActivity. The unread icon test sends a message before the
 * screen opens and polls until the right button's drawable changes.
 */
package com.daltetix;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.ImageView;

import com.daltetix.activities.FeedbackActivity;
import com.daltetix.activities.ProfileActivity;
import com.daltetix.activities.SettingsActivity;
import com.daltetix.activities.SlideActivity;
import com.daltetix.components.SlidePager;
import com.daltetix.fragments.ChatGridFragment;
import com.daltetix.fragments.MatchGameFragment;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen: menu, center and messages pages, the toolbar, back, the menu rows, the message icon. */
public class MainScreenTest extends AppTest {

    @Test
    public void toolbarMovesBetweenPagesAndBackReturnsToCenter() throws Exception {
        SlideActivity slide = openMainScreen(newMember("Toolbar"));
        SlidePager pager = slide.findViewById(R.id.pager);
        // The main screen opens on the center page, index 1.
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
        // Back on a side page returns to the center instead of finishing, and settle lets the
        // pager reach its page before the check.
        slide.onBackPressed();
        settle(slide);
        assertEquals(1, pager.getCurrentItem());
        tap(slide, R.id.rightButton);
        slide.onBackPressed();
        settle(slide);
        assertEquals(1, pager.getCurrentItem());
        assertFalse(slide.isFinishing());
        // Only back on the center page finishes the activity.
        slide.onBackPressed();
        assertTrue(slide.isFinishing());
    }

    @Test
    public void menuRowsOpenWhatTheyName() throws Exception {
        SlideActivity slide = openMainScreen(newMember("Menu"));
        SlidePager pager = slide.findViewById(R.id.pager);
        // Before any row is chosen, the center shows ChatGridFragment.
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
        // The chat row moves the pager to the messages page (2) instead of changing the center.
        tap(slide, R.id.leftMenuChat);
        assertEquals(2, pager.getCurrentItem());
        tap(slide, R.id.rightMenuCloseButton);

        // Each started() call first opens the left menu, since the rows are tapped on the menu
        // page.
        assertEquals(ProfileActivity.class.getName(), started(slide, R.id.leftMenuProfile).getComponent().getClassName());
        assertEquals(SettingsActivity.class.getName(), started(slide, R.id.leftMenuSettings).getComponent().getClassName());
        assertEquals(FeedbackActivity.class.getName(), started(slide, R.id.leftMenuFeedback).getComponent().getClassName());
    }

    @Test
    public void messageIconShowsUnreadMessages() throws Exception {
        String me = newMember("Icon");
        sendMessage(newMember("Sender"), me, "Hello there");

        SlideActivity slide = openMainScreen(me);
        ImageView icon = slide.findViewById(R.id.rightButton);
        // Compares the resource id the drawable was created from, polling until the unread state
        // has reached the icon.
        waitFor("the unread icon", () -> shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.nav_message_with_notification);
    }

    private static Intent started(SlideActivity slide, int row) {
        tap(slide, R.id.leftButton);
        tap(slide, row);
        return shadowOf(slide).getNextStartedActivity();
    }

    /** The center page's fragment, when it shows. */
    private static Fragment centerOf(SlideActivity slide) {
        // getItem(1) is the adapter's center fragment. It is returned only while visible, so a
        // hidden center yields null and the instanceof checks above fail.
        Fragment center = ((SlideActivity.SectionsPagerAdapter) ((SlidePager) slide.findViewById(R.id.pager)).getAdapter()).getItem(1);
        return center.isVisible() ? center : null;
    }
}
