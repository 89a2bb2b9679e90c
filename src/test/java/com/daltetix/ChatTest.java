/*
 * Robolectric tests of ChatActivity against a backend: opening a thread, sending, polling, read
 * marks, temporary pictures and the options menu. openChat and openChatFromFinn set the shared
 * fields screen, chat, me and finn, and openCamera sets toCamera. They must run before rows,
 * option or result delivery, which all read those fields. The helpers reach the backend in three
 * ways: JSON calls through call, a raw multipart HTTP upload in sendTemporaryPicture, and
 * reflection into the backend's private message lists in backdate. thread reads a thread as its
 * member, which also serves to make the partner read it.
 */
package com.daltetix;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.daltetix.activities.CameraActivity;
import com.daltetix.activities.ChatActivity;
import com.daltetix.activities.ProfileActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Chat: a thread opened from the messages page, sending, polling, temporary pictures and the options. */
public class ChatTest extends AppTest {
    /**
     * Kept so a test can drive the chat's lifecycle itself, for example pause, stop and destroy.
     */
    private ActivityController<ChatActivity> screen;
    private ChatActivity chat;
    private String me, finn;
    /**
     * The intent the chat started for a result. receiveResult must be given this same intent to
     * deliver the camera's result back to the chat.
     */
    private Intent toCamera;

    /** Starts the app for the member, slides to the messages page and taps the only thread. */
    private void openChat(String email) throws Exception {
        // Opens the messages page and taps the first thread row. open then follows the
        // ChatActivity that this tap started.
        ListView threads = openMessages(email, 1);
        threads.getAdapter().getView(0, null, threads).performClick();
        screen = open((Activity) threads.getContext(), ChatActivity.class);
        chat = screen.get();
        ListView messages = chat.findViewById(R.id.chatList);
        // The chat fills its list asynchronously, so the test waits until at least one row is
        // there.
        waitFor("the thread", () -> messages.getAdapter().getCount() > 0);
    }

    /** Finn writes to a new member, who opens the thread. */
    private void openChatFromFinn() throws Exception {
        me = newMember("Mia");
        finn = newMember("Finn");
        sendMessage(finn, me, "Hello there");
        openChat(me);
    }

    /** The member's only thread as the backend gives it to the member (which marks it read). */
    private static String thread(String email) {
        // Takes the thread_id of the first entry in the member's message list and fetches that
        // thread as the member, returning the raw JSON text for substring checks.
        String id = call("a", "messaging.messages", "auth", logIn(email).auth).getAsJsonObject("result")
                .getAsJsonArray("messages").get(0).getAsJsonObject().get("thread_id").getAsString();
        return call("a", "messaging.view_message_thread", "auth", logIn(email).auth, "thread_id", id).toString();
    }

    /** Another member's app uploads a temporary picture for the given member (multipart, as Retrofit sends it). */
    private static void sendTemporaryPicture(String from, String to, int seconds) throws Exception {
        // The call's parameters go in the query string. The body carries a single part named
        // picture that holds a 40×40 JPEG, framed by the hand-written boundary.
        HttpURLConnection connection = (HttpURLConnection) new URL(Constants.METHOD_ENDPOINT + "?a=user.upload_pic_temp&auth="
                + logIn(from).auth + "&to_duid=" + logIn(to).duid + "&duration=" + seconds).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=b0undary");
        try (OutputStream out = connection.getOutputStream()) {
            out.write("--b0undary\r\nContent-Disposition: form-data; name=\"picture\"; filename=\"p.jpg\"\r\n\r\n".getBytes());
            out.write(jpeg(40, 40));
            out.write("\r\n--b0undary--\r\n".getBytes());
        }
        // Success means the JSON response begins with status 1.
        assertTrue(new String(connection.getInputStream().readAllBytes()).startsWith("{\"status\":1"));
    }

    /** Moves every message of the member on the backend the given minutes back, as if written then. */
    private static void backdate(String email, int minutes) throws Exception {
        // Parsed as an int because the backend's from and to fields are compared with getInt.
        int duid = Integer.parseInt(logIn(email).duid);
        Field chats = BackendServer.class.getDeclaredField("chats");
        chats.setAccessible(true);
        // The backend's lists are edited while holding the backend object's monitor, so the change
        // does not interleave with code that locks the same object.
        synchronized (backend) {
            for (Object chat : (List<?>) chats.get(backend)) {
                Field msgs = chat.getClass().getDeclaredField("msgs");
                msgs.setAccessible(true);
                for (Object msg : (List<?>) msgs.get(chat)) {
                    Field from = msg.getClass().getDeclaredField("from"), to = msg.getClass().getDeclaredField("to"),
                            time = msg.getClass().getDeclaredField("time");
                    from.setAccessible(true);
                    to.setAccessible(true);
                    time.setAccessible(true);
                    if (from.getInt(msg) == duid || to.getInt(msg) == duid) {
                        // The time field counts seconds here, so backdate with 10 minutes
                        // subtracts 600. Only messages the member sent or received are moved.
                        time.setLong(msg, time.getLong(msg) - 60L * minutes);
                    }
                }
            }
        }
    }

    /** The chat's rows, all of them: an own message with its status, a partner's message alone. */
    private List<String> rows() {
        ListView messages = chat.findViewById(R.id.chatList);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < messages.getAdapter().getCount(); i++) {
            View row = messages.getAdapter().getView(i, null, messages);
            // Rows with neither message view, or no view at all, are skipped, so time rows never
            // appear in the result. An own row reads, for example, "One Sent".
            TextView own = row == null ? null : row.findViewById(R.id.chatItemMessageSelf);
            TextView partner = row == null ? null : row.findViewById(R.id.chatItemMessageFriend);
            if (own != null) {
                rows.add(own.getText() + " " + ((TextView) row.findViewById(R.id.chatItemStatus)).getText());
            } else if (partner != null) {
                rows.add(partner.getText().toString());
            }
        }
        return rows;
    }

    /**
     * Opens the options panel, taps the item, and checks that the panel has closed again.
     */
    private void option(int id) {
        chat.findViewById(R.id.chatOptionsButton).performClick();
        chat.findViewById(id).performClick();
        assertEquals(View.GONE, chat.findViewById(R.id.chatOptionsLayout).getVisibility());
    }

    /** Taps the chat's camera button and opens the camera screen that it starts. */
    private CameraActivity openCamera() {
        chat.findViewById(R.id.chatCamButton).performClick();
        toCamera = shadowOf(chat).getNextStartedActivityForResult().intent;
        // Registers a back-facing camera so that CameraActivity finds one under Robolectric.
        ShadowCamera.addCameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK, new Camera.CameraInfo());
        return launch(CameraActivity.class, toCamera).get();
    }

    private static void waitForToast(String text) {
        // Compares only the latest toast, so an earlier toast with the same text does not satisfy
        // the wait.
        waitFor("the toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void showsTheThreadSendsAMessagePollsForTheReplyAndShowsRefusals() throws Exception {
        openChatFromFinn();
        // The header starts with the partner's name taken from their email, then " / 35", then the
        // first message.
        assertTrue(screenText(chat).startsWith(finn.split("@")[0].replace("finn", "Finn") + " / 35\nHello there"));

        EditText input = chat.findViewById(R.id.chatEditMessage);
        input.setText("Hi Finn");
        chat.findViewById(R.id.chatSendButton).performClick();
        // The input is cleared as soon as Send is tapped, before the server answers.
        assertEquals("", input.getText().toString());
        waitFor("the message, sent", () -> screenText(chat).contains("Hi Finn\nSent"));
        // Reading the thread as the partner also marks the message as read, which is why the
        // screen later shows Read.
        waitFor("Finn to get the message", () -> thread(finn).contains("Hi Finn"));

        // the screen asks the server again every 10 s while open; Finn's markup shows as he typed it, not as a link
        String markup = "<a href=\"http://elsewhere.example\">http://bank.example</a>";
        // Both messages arrive only through the screen's periodic poll, because the screen sends
        // nothing itself here.
        sendMessage(finn, me, markup);
        sendMessage(finn, me, "Reply one");
        waitFor("the reply", () -> screenText(chat).contains("Reply one"));
        String screen = screenText(chat);
        // The first "Hi Finn" followed by Read must also be the last "Hi Finn", so the message
        // appears exactly once and carries the Read status.
        assertEquals("sent once, read by Finn", screen.indexOf("Hi Finn\nRead"), screen.lastIndexOf("Hi Finn"));
        assertTrue(rows().contains(markup));

        // a message the server refuses (Finn blocked Mia) shows the server's error
        call("a", "user.block_user", "auth", logIn(finn).auth, "block_duid", logIn(me).duid);
        // The block was made by the partner on the backend, so this send is refused. The toast
        // must carry the server's wording.
        input.setText("Are you there?");
        chat.findViewById(R.id.chatSendButton).performClick();
        waitForToast("You can't send messages to this member.");
    }

    @Test
    public void temporaryPictureFromTheGalleryGoesWithTheChosenSeconds() throws Exception {
        openChatFromFinn();
        CameraActivity camera = openCamera();

        camera.findViewById(R.id.camTimerLayout).performClick();
        ListView seconds = camera.findViewById(R.id.camTimerList);
        // Picks the third timer entry, at index 2. The upload below must arrive with duration 3,
        // which fixes this mapping.
        seconds.getAdapter().getView(2, null, seconds).findViewById(R.id.camTimerItemLayout).performClick();
        pickFromGallery(camera, 40, 40);
        // After a gallery pick, the camera screen finishes on its own.
        assertTrue(camera.isFinishing());

        // Delivering RESULT_OK to the chat is what starts the upload; the data intent is null.
        shadowOf(chat).receiveResult(toCamera, Activity.RESULT_OK, null);
        waitFor("Finn to get the picture", () -> thread(finn).matches(".*\"type\":\"TEMPMEDIA\".*\"duration\":3,.*"));
    }

    @Test
    public void temporaryPictureWithTheNetworkDownIsSentOnceMoreThenGivenUp() throws Exception {
        // A separate backend used only for this test. It is stopped after the gallery pick so that
        // the upload meets a dead server.
        BackendServer down = BackendServer.start(0);
        pointAppAt(down);
        try {
            openChatFromFinn();
            pickFromGallery(openCamera(), 40, 40);
            down.stop();
            int toasts = ShadowToast.shownToastCount();
            shadowOf(chat).receiveResult(toCamera, Activity.RESULT_OK, null);
            // Needs at least two new toasts: one for the failed upload and one for its single
            // resend.
            waitFor("the failed upload and its one resend", () -> ShadowToast.shownToastCount() >= toasts + 2);
            long end = System.currentTimeMillis() + 1000;
            // A further second passes with the toast count checked again, so a third attempt would
            // show up as an extra toast.
            waitFor("a second", () -> System.currentTimeMillis() > end);
            assertEquals(toasts + 2, ShadowToast.shownToastCount());
            assertEquals("Network error. Please check your connection and try again.", ShadowToast.getTextOfLatestToast());
        } finally {
            down.stop();
            pointAppAt(backend);
        }
    }

    /** Finn sends Mia a temporary picture for the given seconds; Mia opens the chat and holds the picture until it shows. */
    private Dialog showTemporaryPicture(int seconds) throws Exception {
        me = newMember("Mia");
        finn = newMember("Finn");
        // The picture is sent before the chat opens, so it is already in the thread's first row.
        sendTemporaryPicture(finn, me, seconds);
        openChat(me);
        ListView messages = chat.findViewById(R.id.chatList);
        // A long press on the image shows the picture dialog. Its timer text starts at the full
        // number of seconds.
        messages.getAdapter().getView(0, null, messages).findViewById(R.id.chatItemImage).performLongClick();
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown.isShowing());
        assertEquals(String.valueOf(seconds), ((TextView) shown.findViewById(R.id.txtTimer)).getText().toString());
        ImageView picture = shown.findViewById(R.id.chatShowImage);
        waitFor("the picture", () -> picture.getDrawable() != null);
        return shown;
    }

    @Test
    public void receivedTemporaryPictureShowsWithItsTimerThenCloses() throws Exception {
        Dialog shown = showTemporaryPicture(3);
        // Idling the main looper for 4 s goes past the 3 s timer, so the dialog must close. The
        // server's delete_time must also have moved off its zero value.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertFalse(shown.isShowing());
        // the receiver's fetch started the picture's time on the server
        assertFalse(thread(me).contains("\"delete_time\":\"0000-00-00 00:00:00\""));
    }

    @Test
    public void leavingDuringTheCountdownClosesThePicture() throws Exception {
        Dialog shown = showTemporaryPicture(30);
        assertTrue(shown.isShowing());

        // Destroying the screen must dismiss the dialog. The following 30 s idle would fail if a
        // countdown still ran against the closed screen.
        screen.pause().stop().destroy();
        assertFalse(shown.isShowing());
        // and nothing counts down on the closed screen
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
    }

    /** Messages 5 minutes apart have a time row between them: the read marks of the rows before it land on their rows. */
    @Test
    public void readMarksBeforeATimeRowLandOnTheirRows() throws Exception {
        // Backdating the first two messages by 10 minutes puts a time row between the second and
        // third. rows skips that row, so three entries remain.
        me = newMember("Mia");
        finn = newMember("Finn");
        sendMessage(me, finn, "One");
        sendMessage(me, finn, "Two");
        backdate(me, 10);
        sendMessage(me, finn, "Three");
        openChat(me);
        assertEquals(List.of("One Sent", "Two Sent", "Three Sent"), rows());

        // The partner reads the thread. Both the last row and row 1, just before the time row,
        // must then show Read.
        thread(finn);
        waitFor("Finn to have read", () -> rows().contains("Three Read"));
        assertEquals("Two Read", rows().get(1));
    }

    /** After a time row, Finn's new message comes in once, and so does Mia's own, written meanwhile. */
    @Test
    public void newMessagesAfterATimeRowComeInOnce() throws Exception {
        // The partner's third message arrives through polling while the member's own fourth is
        // being sent. The assertion counts rows starting with "Four " to prove the member's
        // message is not added twice.
        me = newMember("Mia");
        finn = newMember("Finn");
        sendMessage(finn, me, "One");
        backdate(finn, 10);
        sendMessage(finn, me, "Two");
        openChat(me);
        assertEquals(List.of("One", "Two"), rows());

        sendMessage(finn, me, "Three");
        EditText input = chat.findViewById(R.id.chatEditMessage);
        input.setText("Four");
        chat.findViewById(R.id.chatSendButton).performClick();
        waitFor("Finn's message", () -> rows().contains("Three"));
        assertEquals(1, rows().stream().filter(row -> row.startsWith("Four ")).count());
    }

    @Test
    public void optionsBlockUnblockReportWinkAndUnmatch() throws Exception {
        openChatFromFinn();
        EditText input = chat.findViewById(R.id.chatEditMessage);

        // Blocking disables the input, and the partner's sends come back with status 0.
        option(R.id.chatBlock);
        waitForToast("User blocked");
        assertFalse(input.isEnabled());
        assertEquals(0, sendMessage(finn, me, "still there?").get("status").getAsInt());
        // The panel is opened by hand here rather than through option, because the label must be
        // checked before tapping. After a block it offers Unblock.
        chat.findViewById(R.id.chatOptionsButton).performClick();
        assertEquals("Unblock him", ((TextView) chat.findViewById(R.id.chatBlock)).getText().toString());
        chat.findViewById(R.id.chatBlock).performClick();
        waitForToast("User unblocked");
        // Unblocking enables the input again, and the partner's sends succeed with status 1.
        assertTrue(input.isEnabled());
        assertEquals(1, sendMessage(finn, me, "still there?").get("status").getAsInt());

        option(R.id.chatReport);
        waitForToast("Thank you, the user has been reported.");
        option(R.id.chatSendWink);
        waitFor("Finn to get the wink", () -> thread(finn).contains("\"type\":\"WINK\""));

        // Unmatching finishes the chat, and the thread disappears from the member's list.
        option(R.id.chatUnmatch);
        assertTrue(chat.isFinishing());
        waitFor("the thread to go", () -> !threadsOf(me).contains("thread_id"));
    }

    @Test
    public void nameOpensTheProfileAndDebugMenuSendsTheLog() throws Exception {
        openChatFromFinn();

        // Tapping the partner's name starts ProfileActivity with the partner's duid.
        chat.findViewById(R.id.chatFriendName).performClick();
        Intent profile = shadowOf(chat).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(logIn(finn).duid, profile.getStringExtra(ProfileActivity.PROFILE_ITEM_ID));

        shadowOf(chat).clickMenuItem(R.id.action_send_log);
        // The chooser is started from the application context rather than the activity, so it is
        // read from the application's shadow. The wrapped ACTION_SEND intent must carry text.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.hasExtra(Intent.EXTRA_TEXT));
    }
}
