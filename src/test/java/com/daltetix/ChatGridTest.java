/*
 * Robolectric tests of the nearby chat grid on the main screen, run against a live backend through
 * helpers inherited from AppTest. Each test creates members, opens SlideActivity for one of them,
 * waits for the grid's item count and then taps cells the way a real click would. A cell is found
 * by the duid stored as the tag of its chatGridItemText view, and only cells currently laid out as
 * children of the grid are searched. A profile counts as open when the fragment tagged
 * PROFILE_FRAGMENT_TAG plus that duid exists and has a view. openProfile keeps re-tapping because
 * a tap can go unanswered while an earlier one is still pending.
 */
package com.daltetix;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.GridView;

import com.daltetix.activities.SlideActivity;
import com.daltetix.fragments.ChatGridFragment;
import com.daltetix.objects.ProfileItem;
import com.google.gson.JsonElement;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The chat grid (nearby): pages of users, a tap opens the profile to vote on and close. */
public class ChatGridTest extends AppTest {

    @Test
    public void scrollingLoadsTheNextPageAndATapJustBeforeStillOpensItsProfile() throws Exception {
        // Counts the users the grid already returns to this member, then adds neighbours until
        // there is one more than a page. For example, with a page of 20 and 5 existing users, the
        // loop adds 16 and stops at 21, so a second page must exist.
        String me = newMember("Scroller");
        int others = 0;
        for (JsonElement ignored : grid(logIn(me).auth)) {
            others++;
        }
        for (; others <= ChatGridFragment.DEFAULT_ITEMS_PER_PAGE; others++) {
            newMember("Neighbour");
        }
        SlideActivity slide = openMainScreen(me);
        GridView grid = slide.findViewById(R.id.chatGrid);
        // The first load fills exactly one page. settle lets layout run so that getChildAt returns
        // real cells afterwards.
        waitFor("the first page", () -> grid.getCount() == ChatGridFragment.DEFAULT_ITEMS_PER_PAGE);
        settle(slide);
        assertEquals(ChatGridFragment.DEFAULT_ITEMS_PER_PAGE, grid.getCount());

        // the first cell is tapped, then scrolled away before its profile comes
        String tapped = (String) grid.getChildAt(0).findViewById(R.id.chatGridItemText).getTag();
        // The tap is sent first and the grid is then scrolled to its last item, so the next-page
        // load starts while the profile request is still in flight.
        tapCell(grid, tapped);
        grid.setSelection(grid.getCount() - 1);
        settle(slide);
        waitFor("the next page", () -> grid.getCount() > ChatGridFragment.DEFAULT_ITEMS_PER_PAGE);
        // The earlier tap must still open its profile even after the grid has grown. After Back, a
        // fresh tap on the first visible cell must open a profile too, which shows the grid is not
        // left stuck.
        waitFor("the tapped profile", () -> profileOf(slide, tapped) != null);
        slide.onBackPressed();
        settle(slide);
        openProfile(slide, grid, (String) grid.getChildAt(0).findViewById(R.id.chatGridItemText).getTag());
    }

    @Test
    public void tapOpensProfileToVoteOnAndClose() throws Exception {
        String me = newMember("Tapper");
        ProfileItem mine = logIn(me), gil = logIn(newMember("Gil"));
        String eve = logIn(newMember("Eve")).duid;
        String fay = logIn(newMember("Fay")).duid;
        // Combined with the count of 3 awaited below, this leaves exactly eve, fay and gil in the
        // grid.
        passAllBut(mine.auth, eve, fay, gil.duid);
        SlideActivity slide = openMainScreen(me);
        GridView grid = slide.findViewById(R.id.chatGrid);
        waitFor("the grid", () -> grid.getCount() == 3);

        // a profile that can't be had (Gil blocked me since) leaves the grid free for the next tap
        call("a", "user.block_user", "auth", gil.auth, "block_duid", mine.duid);
        tapCell(grid, gil.duid);
        View profile = openProfile(slide, grid, eve);
        // Tapping the header opens an agreement dialog. Confirming it starts a web intent whose
        // URL must end with rurl set to eve's encoded profile path.
        tap(slide, R.id.header);
        Dialog agreement = ShadowDialog.getLatestDialog();
        agreement.findViewById(R.id.loginAlertOkButton).performClick();
        Intent web = shadowOf(slide).getNextStartedActivity();
        assertTrue(web.getDataString().endsWith("&rurl=" + Uri.encode("/members/user/profile_main?duid=" + eve)));

        // A yes vote closes the profile, hides profileHolder and marks eve's cell with the
        // voted-yes image.
        profile.findViewById(R.id.voteYesButton).performClick();
        settle(slide);
        waitFor("the profile to close", () -> profileOf(slide, eve) == null);
        assertEquals(View.GONE, slide.findViewById(R.id.profileHolder).getVisibility());
        assertEquals(View.VISIBLE, cell(grid, eve).findViewById(R.id.votedYesImage).getVisibility());

        openProfile(slide, grid, fay);
        // Back closes only the profile: the fragment is gone and the activity keeps running.
        slide.onBackPressed();
        settle(slide);
        assertTrue(profileOf(slide, fay) == null);
        assertFalse(slide.isFinishing());

        // A no vote removes fay from the grid, so the count drops from 3 to 2.
        openProfile(slide, grid, fay).findViewById(R.id.voteNoButton).performClick();
        settle(slide);
        waitFor("the passed user to leave the grid", () -> grid.getCount() == 2);
    }

    /**
     * Checks only attached child views, not adapter positions, so a scrolled-away user is not
     * found. When no cell matches, it fails with an AssertionError rather than returning null.
     */
    private static View cell(GridView grid, String duid) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            View cell = grid.getChildAt(i);
            if (duid.equals(cell.findViewById(R.id.chatGridItemText).getTag())) {
                return cell;
            }
        }
        throw new AssertionError("no cell for " + duid);
    }

    /**
     * Passes the adapter position and item id taken from the grid itself, so the fragment's click
     * listener gets the same values as from a real tap.
     */
    private static void tapCell(GridView grid, String duid) {
        View cell = cell(grid, duid);
        int position = grid.getPositionForView(cell);
        grid.performItemClick(cell, position, grid.getItemIdAtPosition(position));
    }

    /** Taps the user's cell, again while the grid still waits on an earlier tap, until the profile shows. */
    private static View openProfile(SlideActivity slide, GridView grid, String duid) {
        waitFor("the profile of " + duid, () -> {
            if (profileOf(slide, duid) == null) {
                tapCell(grid, duid);
            }
            return profileOf(slide, duid) != null;
        });
        return profileOf(slide, duid);
    }

    /**
     * Returns null when no fragment is registered under the tag; the fragment's own view may also
     * still be null.
     */
    private static View profileOf(SlideActivity slide, String duid) {
        Fragment profile = slide.getSupportFragmentManager().findFragmentByTag(SlideActivity.PROFILE_FRAGMENT_TAG + duid);
        return profile == null ? null : profile.getView();
    }
}
