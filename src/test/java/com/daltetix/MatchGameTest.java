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
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 7, the match game: cards from wanttomeet.get_user, votes, the mutual-match dialog, reports. */
public class MatchGameTest extends AppTest {

    @Before
    public void loggedOut() throws Exception {
        MainScreenTest.freshProcess();
    }

    @Test
    public void mutualMatchShowsDialogThatOpensProfileAndChat() throws Exception {
        String me = newMember("Player");
        String[] mine = login(me), ann = login(newMember("Ann")), cat = login(newMember("Cat"));
        call("a", "wanttomeet.rate_user", "auth", ann[0], "rated", mine[1], "rating", "YES");
        call("a", "wanttomeet.rate_user", "auth", cat[0], "rated", mine[1], "rating", "YES");
        passAllBut(mine[0], ann[1], cat[1]);
        SlideActivity slide = openMatchGame(me);

        vote(slide, ann[1], R.id.voteYesButton);
        MutualMatchDialogFragment dialog = waitForDialog(slide, ann[1]);
        assertTrue(((TextView) dialog.getView().findViewById(R.id.itsAMatchMessage)).getText().toString().contains("Ann"));
        MainScreenTest.settle(slide);
        assertTrue("confetti", ((ViewGroup) dialog.getView().findViewById(R.id.itsAMatchBackground)).getChildCount() > 1);
        dialog.getView().findViewById(R.id.itsAMatchFriendImg).performClick();
        Intent profile = shadowOf(slide).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(ann[1], profile.getStringExtra(ProfileActivity.PROFILE_ITEM_ID));

        MainScreenTest.settle(slide);
        vote(slide, cat[1], R.id.voteYesButton);
        dialog = waitForDialog(slide, cat[1]);
        waitFor("the new thread", () -> DataProvider.getInstance().getMessagesList().stream().anyMatch(m -> cat[1].equals(m.getDuid())));
        dialog.getView().findViewById(R.id.itsAMatchStartChatting).performClick();
        Intent chat = shadowOf(slide).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(cat[1], ((MessagesItem) chat.getSerializableExtra("messagesItem")).getDuid());
    }

    @Test
    public void reportAndVoteNoOnACard() throws Exception {
        String me = newMember("Picky");
        String[] mine = login(me), dan = login(newMember("Dan"));
        passAllBut(mine[0], dan[1]);
        SlideActivity slide = openMatchGame(me);

        View card = shownCard(slide, dan[1]);
        card.findViewById(R.id.profileOptions).performClick();
        card.findViewById(R.id.centerReport).performClick();
        waitFor("the report", () -> reports().stream().anyMatch(r -> r[0].equals(mine[1]) && r[1].equals(dan[1])));

        card.findViewById(R.id.voteNoButton).performClick();
        MainScreenTest.settle(slide);
        waitFor("the card to go", () -> card(slide, dan[1]) == null);
        waitFor("nobody left", () -> screenText(slide).contains(slide.getString(R.string.radar_cant_find_anyone)));
        for (JsonElement user : grid(mine[0])) {
            assertFalse("passed members leave the grid", dan[1].equals(user.getAsJsonObject().get("duid").getAsString()));
        }
    }

    /** Logs the member in on the backend as another client: its auth and duid. */
    static String[] login(String email) throws Exception {
        JsonObject login = call("a", "user.login", "email", email, "password", "secret123");
        return new String[]{login.get("auth").getAsString(), login.getAsJsonObject("result").get("duid").getAsString()};
    }

    /** The whole grid that the member with this auth sees. */
    static Iterable<JsonElement> grid(String auth) throws Exception {
        return call("a", "chatgrid.get_grid", "auth", auth, "items_per_page", "100000")
                .getAsJsonObject("result").getAsJsonArray("users");
    }

    /** The member votes NO on everyone else the backend knows, so only the given members are dealt. */
    static void passAllBut(String auth, String... keep) throws Exception {
        for (JsonElement user : grid(auth)) {
            String duid = user.getAsJsonObject().get("duid").getAsString();
            if (!List.of(keep).contains(duid)) {
                call("a", "wanttomeet.rate_user", "auth", auth, "rated", duid, "rating", "NO");
            }
        }
    }

    private static SlideActivity openMatchGame(String email) throws Exception {
        SlideActivity slide = openMainScreen(email);
        MainScreenTest.tap(slide, R.id.leftButton);
        MainScreenTest.tap(slide, R.id.leftMenuHome);
        return slide;
    }

    private static UserProfileFragment card(SlideActivity slide, String duid) {
        return (UserProfileFragment) slide.getSupportFragmentManager().findFragmentByTag(SlideActivity.PROFILE_FRAGMENT_TAG + duid);
    }

    private static View shownCard(SlideActivity slide, String duid) {
        waitFor("the card of " + duid, () -> card(slide, duid) != null && card(slide, duid).getView() != null);
        return card(slide, duid).getView();
    }

    private static void vote(SlideActivity slide, String duid, int button) {
        shownCard(slide, duid).findViewById(button).performClick();
    }

    private static MutualMatchDialogFragment waitForDialog(SlideActivity slide, String duid) {
        FragmentManager fragments = slide.getSupportFragmentManager();
        waitFor("the match dialog", () -> fragments.findFragmentByTag("mutual_match_dialog:" + duid) != null);
        return (MutualMatchDialogFragment) fragments.findFragmentByTag("mutual_match_dialog:" + duid);
    }

    @SuppressWarnings("unchecked")
    private static List<String[]> reports() {
        try {
            Field reports = backend.getClass().getDeclaredField("reports");
            reports.setAccessible(true);
            synchronized (backend) {
                return new ArrayList<>((List<String[]>) reports.get(backend));
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
