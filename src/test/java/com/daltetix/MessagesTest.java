package com.daltetix;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.daltetix.activities.ChatActivity;
import com.daltetix.activities.SlideActivity;
import com.daltetix.apis.DataProvider;
import com.daltetix.apis.ServerApi;
import com.daltetix.objects.MessagesItem;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.After;
import org.junit.Test;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 9, messages: the threads page of the main screen, its tabs, refresh, filter by name and edit mode. */
public class MessagesTest extends AppTest {
    private SlideActivity slide;
    private PullToRefreshListView list;

    static JsonObject login(String email) throws Exception {
        return call("a", "user.login", "email", email, "password", "secret123");
    }

    static String auth(String email) throws Exception {
        return login(email).get("auth").getAsString();
    }

    static String duid(String email) throws Exception {
        return login(email).getAsJsonObject("result").get("duid").getAsString();
    }

    /** Another member writes to the given one, as that member's app would. */
    static void write(String from, String to, String text) throws Exception {
        call("a", "messaging.send_message", "auth", auth(from), "to_duid", duid(to), "msg_txt", text);
    }

    /** The member's threads as the backend lists them. */
    static String threadsOf(String email) throws Exception {
        return call("a", "messaging.messages", "auth", auth(email)).get("result").toString();
    }

    @After
    public void stopPolling() throws Exception {
        haltPolling();
    }

    /** The ServerApi's polling timer outlives the test's application: stop it. */
    static void haltPolling() throws Exception {
        Field field = NicheApplication.class.getDeclaredField("serverApi");
        field.setAccessible(true);
        if (field.get(null) != null) {
            ((ServerApi) field.get(null)).setPoolStatus(false);
        }
    }

    /** Starts the app for the member and slides to the messages page once the given rows are in. */
    static PullToRefreshListView openMessages(SlideActivity slide, int rows) {
        slide.findViewById(R.id.rightButton).performClick();
        PullToRefreshListView list = slide.findViewById(R.id.matchesList);
        waitFor(rows + " threads", () -> list.getCount() == rows);
        return list;
    }

    private void open(String email, int rows) throws Exception {
        DataProvider.getInstance().setMessagesList(null); // the list is kept for the whole process
        slide = openMainScreen(email);
        list = openMessages(slide, rows);
    }

    private View row(int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /** The row whose last message is the given text, null if none shows it. */
    private View row(String message) {
        for (int i = 0; i < list.getCount(); i++) {
            if (message.equals(text(row(i), R.id.matchItemInfo))) {
                return row(i);
            }
        }
        return null;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsChatsAndMatchesApartRefreshesAndOpensTheChat() throws Exception {
        String me = newMember("Mia"), finn = newMember("Finn"), max = newMember("Max");
        write(finn, me, "Hello there");
        call("a", "wanttomeet.rate_user", "auth", auth(me), "rated", duid(max), "rating", "YES");
        call("a", "wanttomeet.rate_user", "auth", auth(max), "rated", duid(me), "rating", "YES");
        open(me, 1);

        assertTrue(text(row(0), R.id.matchItemName).matches("Finn\\d+ / \\d+"));
        assertEquals("Hello there", text(row(0), R.id.matchItemInfo));
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.matchItemUnread).getVisibility());
        assertEquals("Chats (1)", text(slide.getWindow().getDecorView(), R.id.chatTabButton));
        assertEquals("Matches (1)", text(slide.getWindow().getDecorView(), R.id.matchesTabButton));

        slide.findViewById(R.id.matchesTabButton).performClick();
        waitFor("the match", () -> list.getCount() == 1 && text(row(0), R.id.matchItemName).startsWith("Max"));
        slide.findViewById(R.id.chatTabButton).performClick();

        // pulled down, the list asks the server again and shows a thread started meanwhile
        write(newMember("Ann"), me, "Hi from Ann");
        pull(list);
        assertTrue(list.isRefreshing());
        waitFor("the refreshed list", () -> !list.isRefreshing() && list.getCount() == 2);
        assertNotNull(row("Hi from Ann"));

        row("Hello there").performClick();
        Intent next = shadowOf(slide).peekNextStartedActivity();
        assertEquals(finn.split("@")[0], ((MessagesItem) next.getSerializableExtra("messagesItem")).getUsername().toLowerCase());
        ChatActivity chat = follow(slide, ChatActivity.class);
        waitFor("the thread", () -> screenText(chat).contains("Hello there"));
    }

    /** A finger drags the list down from its top row and lets go. */
    private static void pull(ListView list) {
        long t = SystemClock.uptimeMillis();
        int[] ys = {10, 100, 200, 400, 400};
        for (int i = 0; i < ys.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == ys.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50 * i, action, 100, ys[i], 0));
        }
    }

    @Test
    public void filterShowsOnlyNamesStartingWithTheTypedText() throws Exception {
        String me = newMember("Mia");
        write(newMember("Finn"), me, "one");
        write(newMember("Fay"), me, "two");
        write(newMember("Bob"), me, "three");
        open(me, 3);

        EditText search = slide.findViewById(R.id.searchMatches);
        search.setText("fi");
        waitFor("the filtered list", () -> list.getCount() == 1);
        assertTrue(text(row(0), R.id.matchItemName).startsWith("Finn"));
        search.setText("");
        waitFor("the whole list", () -> list.getCount() == 3);
    }

    @Test
    public void editModeDeletesTheTickedThreadsOnly() throws Exception {
        String me = newMember("Mia"), finn = newMember("Finn"), bob = newMember("Bob");
        write(finn, me, "from Finn");
        write(bob, me, "from Bob");
        open(me, 2);
        TextView edit = slide.findViewById(R.id.editButton);
        TextView delete = slide.findViewById(R.id.matchesDeleteButton);

        edit.performClick();
        assertEquals("Cancel", edit.getText().toString());
        View bobRow = row("from Bob");
        bobRow.performClick();
        assertNull("a tap in edit mode opens no chat", shadowOf(slide).peekNextStartedActivity());
        ((CheckBox) bobRow.findViewById(R.id.matchItemSelect)).setChecked(true);
        assertEquals("Delete (1)", delete.getText().toString());

        delete.performClick();
        assertEquals(1, list.getCount());
        assertNotNull(row("from Finn"));
        waitFor("the server to drop Bob's thread", () -> {
            try {
                return !threadsOf(me).contains("from Bob");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        assertTrue(threadsOf(me).contains("from Finn"));
        assertFalse(delete.isShown());
    }
}
