/*
 * Tests the messages page of SlideActivity through its PullToRefreshListView. Rows are built from
 * the list's adapter and found by position, last message or name. Threads are created with
 * sendMessage and matches with two YES rate_user calls, and the tests then check the chat and
 * match tabs, pull to refresh (also after the backend has dropped the session token), the name
 * filter shared by both tabs, and edit mode deletion, whose server effect is read through
 * threadsOf. The slide and list fields are set by openMessagesPage and read by the helpers, so
 * each test calls it before anything else.
 */
package com.daltetix;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.daltetix.activities.ChatActivity;
import com.daltetix.activities.SlideActivity;
import com.daltetix.objects.MessagesItem;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Map;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Messages: the threads page of the main screen, its tabs, refresh, filter by name and edit mode. */
public class MessagesTest extends AppTest {
    private SlideActivity slide;
    private PullToRefreshListView list;

    private void openMessagesPage(String email, int threads) throws Exception {
        // The list's context is the SlideActivity hosting it, which the tab buttons and toasts are
        // read from.
        list = openMessages(email, threads);
        slide = (SlideActivity) list.getContext();
    }

    private View row(int position) {
        // A null convertView makes the adapter build a fresh row for the position rather than
        // reuse the one on screen.
        return list.getAdapter().getView(position, null, list);
    }

    /** The row whose last message is the given text, null if none shows it. */
    private View row(String message) {
        // Linear scan that returns the first matching row, built again by row(i).
        for (int i = 0; i < list.getCount(); i++) {
            if (message.equals(text(row(i), R.id.matchItemInfo))) {
                return row(i);
            }
        }
        return null;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Pulls the list down far enough to refresh it. */
    private void pull() {
        // All events share one time. The pointer stays at x 100 while y goes from 10 to 400, a 390
        // pixel drag, before the finger lifts.
        long t = SystemClock.uptimeMillis();
        int[][] moves = {{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 100}, {MotionEvent.ACTION_MOVE, 200},
                {MotionEvent.ACTION_MOVE, 400}, {MotionEvent.ACTION_UP, 400}};
        for (int[] move : moves) {
            // The arguments are downTime, eventTime, action, x, y and metaState.
            list.dispatchTouchEvent(MotionEvent.obtain(t, t, move[0], 100, move[1], 0));
        }
    }

    /** Max and the member like each other: their match shows on the matches tab. */
    private static String matchWithMax(String me) throws Exception {
        String max = newMember("Max");
        // logIn is called for each side to get the auth token of the voter and the duid of the one
        // rated; YES in both directions makes the match.
        call("a", "wanttomeet.rate_user", "auth", logIn(me).auth, "rated", logIn(max).duid, "rating", "YES");
        call("a", "wanttomeet.rate_user", "auth", logIn(max).auth, "rated", logIn(me).duid, "rating", "YES");
        return max;
    }

    @Test
    public void listsChatsAndMatchesApartRefreshesAndOpensTheChat() throws Exception {
        String me = newMember("Mia"), finn = newMember("Finn");
        sendMessage(finn, me, "Hello there");
        matchWithMax(me);
        openMessagesPage(me, 1);

        // The name is the member's name with a numeric suffix, followed by " / 35".
        assertTrue(text(row(0), R.id.matchItemName).matches("Finn\\d+ / 35"));
        assertEquals("Hello there", text(row(0), R.id.matchItemInfo));
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.matchItemUnread).getVisibility());
        // One chat (with Finn) and one match (with Max): the match is counted only on its own tab.
        assertEquals("Chats (1)", text(slide.getWindow().getDecorView(), R.id.chatTabButton));
        assertEquals("Matches (1)", text(slide.getWindow().getDecorView(), R.id.matchesTabButton));
        slide.findViewById(R.id.matchesTabButton).performClick();
        waitFor("the match", () -> list.getCount() == 1 && text(row(0), R.id.matchItemName).startsWith("Max"));
        slide.findViewById(R.id.chatTabButton).performClick();

        // pulled down, the list asks the server again and shows a thread started meanwhile
        sendMessage(newMember("Ann"), me, "Hi from Ann");
        pull();
        // The list is refreshing right after the pull, before the server answers.
        assertTrue(list.isRefreshing());
        waitFor("the refreshed list", () -> !list.isRefreshing() && list.getCount() == 2);
        assertNotNull(row("Hi from Ann"));

        row("Hello there").performClick();
        // peek leaves the intent in place for follow() on the next line to use.
        Intent next = shadowOf(slide).peekNextStartedActivity();
        // The sender's email must equal the lowercased username plus "@example.com".
        assertEquals(finn, ((MessagesItem) next.getSerializableExtra("messagesItem")).getUsername().toLowerCase() + "@example.com");
        ChatActivity chat = follow(slide, ChatActivity.class);
        waitFor("the thread", () -> screenText(chat).contains("Hello there"));
    }

    @Test
    public void failedRefreshEndsTheSpinnerAndSaysWhy() throws Exception {
        String me = newMember("Mia");
        sendMessage(newMember("Finn"), me, "Hello there");
        openMessagesPage(me, 1);
        // the server ends the session
        Field tokens = BackendServer.class.getDeclaredField("tokens");
        tokens.setAccessible(true);
        synchronized (backend) {
            ((Map<?, ?>) tokens.get(backend)).remove(((NicheApplication) slide.getApplication()).getCurrentUser().auth);
        }

        pull();
        assertTrue(list.isRefreshing());
        waitFor("the refresh to end", () -> !list.isRefreshing());
        // The refresh spinner stops and the user sees the session expired toast instead of an
        // updated list.
        assertEquals("Your session has expired. Please log in again.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void filterShowsOnlyNamesStartingWithTheTypedText() throws Exception {
        String me = newMember("Mia");
        matchWithMax(me);
        sendMessage(newMember("Finn"), me, "one");
        sendMessage(newMember("Fay"), me, "two");
        sendMessage(newMember("Bob"), me, "three");
        openMessagesPage(me, 3);

        EditText search = slide.findViewById(R.id.searchMatches);
        // "fi" matches "Finn" but not "Fay", so the filter is a case-insensitive prefix match on
        // the name.
        search.setText("fi");
        waitFor("the filtered list", () -> list.getCount() == 1);
        assertTrue(text(row(0), R.id.matchItemName).startsWith("Finn"));
        // the typed text holds on the other tab too
        slide.findViewById(R.id.matchesTabButton).performClick();
        // The matches tab holds only Max, so the same filter leaves 0 rows and shows
        // textNoMatches.
        waitFor("no match named fi", () -> list.getCount() == 0 && slide.findViewById(R.id.textNoMatches).getVisibility() == View.VISIBLE);
        slide.findViewById(R.id.chatTabButton).performClick();
        // Clearing the text restores all 3 chats.
        search.setText("");
        waitFor("the whole list", () -> list.getCount() == 3);
    }

    @Test
    public void editModeDeletesTheTickedThreadsOnly() throws Exception {
        String me = newMember("Mia");
        // The match's name, used later to check that its thread is gone from the server.
        String max = logIn(matchWithMax(me)).name;
        sendMessage(newMember("Finn"), me, "from Finn");
        sendMessage(newMember("Bob"), me, "from Bob");
        openMessagesPage(me, 2);
        TextView edit = slide.findViewById(R.id.editButton);
        TextView delete = slide.findViewById(R.id.matchesDeleteButton);

        edit.performClick();
        // Edit mode turns the edit button into Cancel.
        assertEquals("Cancel", edit.getText().toString());
        View bob = row("from Bob");
        bob.performClick();
        // In edit mode a row tap starts no activity.
        assertNull("a tap in edit mode opens no chat", shadowOf(slide).peekNextStartedActivity());
        ((CheckBox) bob.findViewById(R.id.matchItemSelect)).setChecked(true);
        // The delete button's label counts the ticked rows.
        assertEquals("Delete (1)", delete.getText().toString());

        delete.performClick();
        // The row leaves the list at once, while the server side is polled afterwards.
        assertEquals(1, list.getCount());
        assertNotNull(row("from Finn"));
        // After the delete, the delete button no longer shows.
        assertFalse(delete.isShown());
        waitFor("the server to drop Bob's thread", () -> !threadsOf(me).contains("from Bob"));
        assertTrue(threadsOf(me).contains("from Finn"));

        // a tick on each tab deletes both
        ((CheckBox) row("from Finn").findViewById(R.id.matchItemSelect)).setChecked(true);
        slide.findViewById(R.id.matchesTabButton).performClick();
        waitFor("the match", () -> list.getCount() == 1 && text(row(0), R.id.matchItemName).startsWith("Max"));
        ((CheckBox) row(0).findViewById(R.id.matchItemSelect)).setChecked(true);
        // The tick on the chat tab survives the switch to the matches tab, so the label counts 2.
        assertEquals("Delete (2)", delete.getText().toString());
        delete.performClick();
        waitFor("the server to drop both", () -> !threadsOf(me).contains("from Finn") && !threadsOf(me).contains(max));
    }
}
