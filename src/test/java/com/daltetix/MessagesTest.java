package com.daltetix;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.daltetix.activities.ChatActivity;
import com.daltetix.activities.SlideActivity;
import com.daltetix.apis.DataProvider;
import com.daltetix.apis.ServerApi;
import com.daltetix.objects.MessagesItem;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 9, messages: the threads page of the main screen, its tabs, refresh, filter by name and edit mode. */
public class MessagesTest extends AppTest {
    static final List<ActivityController<?>> opened = new ArrayList<>();
    private SlideActivity slide;
    private PullToRefreshListView list;

    static String auth(String email) throws Exception {
        return call("a", "user.login", "email", email, "password", "secret123").get("auth").getAsString();
    }

    static String duid(String email) throws Exception {
        return call("a", "user.login", "email", email, "password", "secret123").getAsJsonObject("result").get("duid").getAsString();
    }

    /** Another member writes to the given one, as that member's app would; returns the status. */
    static int write(String from, String to, String text) throws Exception {
        return call("a", "messaging.send_message", "auth", auth(from), "to_duid", duid(to), "msg_txt", text).get("status").getAsInt();
    }

    /** The member's threads as the backend lists them. */
    static String threadsOf(String email) {
        try {
            return call("a", "messaging.messages", "auth", auth(email)).get("result").toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Starts the activity that the given one started last, as AppTest.follow, keeping it to close after the test. */
    static <T extends Activity> T open(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, next).setup();
        opened.add(controller);
        return controller.get();
    }

    /** The app started with the member's stored session (as openMainScreen) on its messages page, once the threads are in. */
    static PullToRefreshListView openMessages(String email, int threads) throws Exception {
        DataProvider.getInstance().setMessagesList(null); // kept for the whole process
        storeLogin(email);
        opened.add(Robolectric.buildActivity(MainActivity.class).setup());
        SlideActivity slide = open((Activity) opened.get(0).get(), SlideActivity.class);
        slide.findViewById(R.id.rightButton).performClick();
        PullToRefreshListView list = slide.findViewById(R.id.matchesList);
        waitFor(threads + " threads", () -> list.getCount() == threads);
        return list;
    }

    @After
    public void closeAll() throws Exception {
        closeOpened();
    }

    /** Closes what the test opened, as leaving the app does (bus subscriptions would outlive the test), and stops the polling. */
    static void closeOpened() throws Exception {
        for (int i = opened.size() - 1; i >= 0; i--) {
            opened.get(i).pause().stop().destroy();
        }
        opened.clear();
        Field field = NicheApplication.class.getDeclaredField("serverApi");
        field.setAccessible(true);
        ((ServerApi) field.get(null)).setPoolStatus(false);
    }

    private void open(String email, int threads) throws Exception {
        list = openMessages(email, threads);
        slide = (SlideActivity) opened.get(1).get();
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

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void listsChatsAndMatchesApartRefreshesAndOpensTheChat() throws Exception {
        String me = newMember("Mia"), finn = newMember("Finn"), max = newMember("Max");
        write(finn, me, "Hello there");
        call("a", "wanttomeet.rate_user", "auth", auth(me), "rated", duid(max), "rating", "YES");
        call("a", "wanttomeet.rate_user", "auth", auth(max), "rated", duid(me), "rating", "YES");
        open(me, 1);

        assertTrue(text(row(0), R.id.matchItemName).matches("Finn\\d+ / 35"));
        assertEquals("Hello there", text(row(0), R.id.matchItemInfo));
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.matchItemUnread).getVisibility());
        assertEquals("Chats (1)", text(slide.getWindow().getDecorView(), R.id.chatTabButton));
        assertEquals("Matches (1)", text(slide.getWindow().getDecorView(), R.id.matchesTabButton));
        slide.findViewById(R.id.matchesTabButton).performClick();
        waitFor("the match", () -> list.getCount() == 1 && text(row(0), R.id.matchItemName).startsWith("Max"));
        slide.findViewById(R.id.chatTabButton).performClick();

        // pulled down, the list asks the server again and shows a thread started meanwhile
        write(newMember("Ann"), me, "Hi from Ann");
        long t = SystemClock.uptimeMillis();
        int[][] moves = {{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 100}, {MotionEvent.ACTION_MOVE, 200},
                {MotionEvent.ACTION_MOVE, 400}, {MotionEvent.ACTION_UP, 400}};
        for (int[] move : moves) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t, move[0], 100, move[1], 0));
        }
        assertTrue(list.isRefreshing());
        waitFor("the refreshed list", () -> !list.isRefreshing() && list.getCount() == 2);
        assertNotNull(row("Hi from Ann"));

        row("Hello there").performClick();
        Intent next = shadowOf(slide).peekNextStartedActivity();
        assertEquals(finn, ((MessagesItem) next.getSerializableExtra("messagesItem")).getUsername().toLowerCase() + "@example.com");
        ChatActivity chat = open(slide, ChatActivity.class);
        waitFor("the thread", () -> screenText(chat).contains("Hello there"));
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
        String me = newMember("Mia");
        write(newMember("Finn"), me, "from Finn");
        write(newMember("Bob"), me, "from Bob");
        open(me, 2);
        TextView edit = slide.findViewById(R.id.editButton);
        TextView delete = slide.findViewById(R.id.matchesDeleteButton);

        edit.performClick();
        assertEquals("Cancel", edit.getText().toString());
        View bob = row("from Bob");
        bob.performClick();
        assertNull("a tap in edit mode opens no chat", shadowOf(slide).peekNextStartedActivity());
        ((CheckBox) bob.findViewById(R.id.matchItemSelect)).setChecked(true);
        assertEquals("Delete (1)", delete.getText().toString());

        delete.performClick();
        assertEquals(1, list.getCount());
        assertNotNull(row("from Finn"));
        assertFalse(delete.isShown());
        waitFor("the server to drop Bob's thread", () -> !threadsOf(me).contains("from Bob"));
        assertTrue(threadsOf(me).contains("from Finn"));
    }
}
