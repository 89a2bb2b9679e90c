/*
 * Sets up members through backend calls (logIn, wanttomeet.rate_user, passAllBut) so the player's
 * match game shows chosen cards, then votes on those cards in the UI. A YES vote on someone who
 * already rated the player YES must bring up a MutualMatchDialogFragment tagged
 * "mutual_match_dialog:" plus that duid. Its picture opens ProfileActivity and its start chatting
 * button opens ChatActivity. Cards are UserProfileFragments found by PROFILE_FRAGMENT_TAG plus
 * duid, and the report test checks the backend's reports records and the player's grid afterwards.
 */
package com.daltetix;

import android.content.Intent;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.daltetix.activities.ChatActivity;
import com.daltetix.activities.ProfileActivity;
import com.daltetix.activities.SlideActivity;
import com.daltetix.apis.DataProvider;
import com.daltetix.fragments.MutualMatchDialogFragment;
import com.daltetix.fragments.UserProfileFragment;
import com.daltetix.objects.MessagesItem;
import com.daltetix.objects.ProfileItem;
import com.google.gson.JsonElement;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The match game: cards from wanttomeet.get_user, votes, the mutual-match dialog, reports. */
public class MatchGameTest extends AppTest {

    @Test
    public void mutualMatchShowsDialogThatOpensProfileAndChat() throws Exception {
        String me = newMember("Player");
        ProfileItem mine = logIn(me), ann = logIn(newMember("Ann")), cat = logIn(newMember("Cat"));
        // Both rate the player YES beforehand, so the player's YES vote below completes a mutual
        // match each time.
        call("a", "wanttomeet.rate_user", "auth", ann.auth, "rated", mine.duid, "rating", "YES");
        call("a", "wanttomeet.rate_user", "auth", cat.auth, "rated", mine.duid, "rating", "YES");
        // Called with exactly the duids whose cards the votes below need.
        passAllBut(mine.auth, ann.duid, cat.duid);
        SlideActivity slide = openMatchGame(me);

        vote(slide, ann.duid, R.id.voteYesButton);
        MutualMatchDialogFragment dialog = waitForDialog(slide, ann.duid);
        assertTrue(((TextView) dialog.getView().findViewById(R.id.itsAMatchMessage)).getText().toString().contains("Ann"));
        settle(slide);
        // After settle, the match background must hold more than its first child, which is the
        // check labelled confetti.
        assertTrue("confetti", ((ViewGroup) dialog.getView().findViewById(R.id.itsAMatchBackground)).getChildCount() > 1);
        dialog.getView().findViewById(R.id.itsAMatchFriendImg).performClick();
        Intent profile = shadowOf(slide).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        // The profile intent carries the matched member's duid under PROFILE_ITEM_ID.
        assertEquals(ann.duid, profile.getStringExtra(ProfileActivity.PROFILE_ITEM_ID));

        // Lets the first dialog and card animations finish before the second vote.
        settle(slide);
        vote(slide, cat.duid, R.id.voteYesButton);
        dialog = waitForDialog(slide, cat.duid);
        // Waits until DataProvider holds a thread for the matched duid, because the chat intent
        // carries that MessagesItem.
        waitFor("the new thread", () -> DataProvider.getInstance().getMessagesList().stream().anyMatch(m -> cat.duid.equals(m.getDuid())));
        dialog.getView().findViewById(R.id.itsAMatchStartChatting).performClick();
        Intent chat = shadowOf(slide).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(cat.duid, ((MessagesItem) chat.getSerializableExtra("messagesItem")).getDuid());
    }

    @Test
    public void reportAndVoteNoOnACard() throws Exception {
        String me = newMember("Picky");
        ProfileItem mine = logIn(me), dan = logIn(newMember("Dan"));
        passAllBut(mine.auth, dan.duid);
        SlideActivity slide = openMatchGame(me);

        View card = shownCard(slide, dan.duid);
        card.findViewById(R.id.profileOptions).performClick();
        card.findViewById(R.id.centerReport).performClick();
        // A report record holds the reporter's duid at index 0 and the reported member's duid at
        // index 1.
        waitFor("the report", () -> backendRecords("reports").stream().anyMatch(r -> r[0].equals(mine.duid) && r[1].equals(dan.duid)));

        card.findViewById(R.id.voteNoButton).performClick();
        settle(slide);
        // A NO vote removes the card's fragment, and with no cards left the "can't find anyone"
        // text shows.
        waitFor("the card to go", () -> card(slide, dan.duid) == null);
        waitFor("nobody left", () -> screenText(slide).contains(slide.getString(R.string.radar_cant_find_anyone)));
        // Checks the player's grid on the backend, which must no longer list the passed member.
        for (JsonElement user : grid(mine.auth)) {
            assertFalse("passed members leave the grid", dan.duid.equals(user.getAsJsonObject().get("duid").getAsString()));
        }
    }

    private static SlideActivity openMatchGame(String email) throws Exception {
        SlideActivity slide = openMainScreen(email);
        // The match game is the center fragment that the left menu's home row opens.
        tap(slide, R.id.leftButton);
        tap(slide, R.id.leftMenuHome);
        return slide;
    }

    private static UserProfileFragment card(SlideActivity slide, String duid) {
        return (UserProfileFragment) slide.getSupportFragmentManager().findFragmentByTag(SlideActivity.PROFILE_FRAGMENT_TAG + duid);
    }

    private static View shownCard(SlideActivity slide, String duid) {
        // Waits for the fragment and its view, since the fragment can be found before its view
        // exists.
        waitFor("the card of " + duid, () -> card(slide, duid) != null && card(slide, duid).getView() != null);
        return card(slide, duid).getView();
    }

    private static void vote(SlideActivity slide, String duid, int button) {
        shownCard(slide, duid).findViewById(button).performClick();
    }

    private static MutualMatchDialogFragment waitForDialog(SlideActivity slide, String duid) {
        FragmentManager fragments = slide.getSupportFragmentManager();
        // The tag includes the duid, so the first test's two dialogs are told apart.
        waitFor("the match dialog", () -> fragments.findFragmentByTag("mutual_match_dialog:" + duid) != null);
        return (MutualMatchDialogFragment) fragments.findFragmentByTag("mutual_match_dialog:" + duid);
    }
}
