package com.daltetix;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.daltetix.activities.CameraActivity;
import com.daltetix.activities.ChatActivity;
import com.daltetix.activities.ProfileActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;

import static com.daltetix.MessagesTest.auth;
import static com.daltetix.MessagesTest.duid;
import static com.daltetix.MessagesTest.threadsOf;
import static com.daltetix.MessagesTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 10, chat: a thread opened from the messages page, sending, polling, temporary pictures and the options. */
public class ChatTest extends AppTest {
    private ChatActivity chat;

    @After
    public void closeAll() throws Exception {
        MessagesTest.closeOpened();
    }

    /** Starts the app for the member, slides to the messages page and taps the only thread. */
    private void openChat(String email) throws Exception {
        ListView threads = MessagesTest.openMessages(email, 1);
        threads.getAdapter().getView(0, null, threads).performClick();
        chat = MessagesTest.open((Activity) threads.getContext(), ChatActivity.class);
        ListView messages = chat.findViewById(R.id.chatList);
        waitFor("the thread", () -> messages.getAdapter().getCount() > 0);
    }

    /** The member's only thread as the backend gives it to the member (which marks it read). */
    private static String thread(String email) {
        try {
            String id = call("a", "messaging.messages", "auth", auth(email)).getAsJsonObject("result")
                    .getAsJsonArray("messages").get(0).getAsJsonObject().get("thread_id").getAsString();
            return call("a", "messaging.view_message_thread", "auth", auth(email), "thread_id", id).toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static byte[] jpeg() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** Another member's app uploads a temporary picture for the given member (multipart, as Retrofit sends it). */
    private static void sendTemporaryPicture(String from, String to, int seconds) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(Constants.METHOD_ENDPOINT + "?a=user.upload_pic_temp&auth="
                + auth(from) + "&to_duid=" + duid(to) + "&duration=" + seconds).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=b0undary");
        try (OutputStream out = connection.getOutputStream()) {
            out.write("--b0undary\r\nContent-Disposition: form-data; name=\"picture\"; filename=\"p.jpg\"\r\n\r\n".getBytes());
            out.write(jpeg());
            out.write("\r\n--b0undary--\r\n".getBytes());
        }
        assertTrue(new String(connection.getInputStream().readAllBytes()).startsWith("{\"status\":1"));
    }

    private void option(int id) {
        chat.findViewById(R.id.chatOptionsButton).performClick();
        chat.findViewById(id).performClick();
        assertEquals(View.GONE, chat.findViewById(R.id.chatOptionsLayout).getVisibility());
    }

    private static void waitForToast(String text) {
        waitFor("the toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void showsTheThreadSendsAMessagePollsForTheReplyAndShowsRefusals() throws Exception {
        String me = newMember("Mia"), finn = newMember("Finn");
        write(finn, me, "Hello there");
        openChat(me);
        assertTrue(screenText(chat).startsWith(finn.split("@")[0].replace("finn", "Finn") + " / 35\nHello there"));

        EditText input = chat.findViewById(R.id.chatEditMessage);
        input.setText("Hi Finn");
        chat.findViewById(R.id.chatSendButton).performClick();
        assertEquals("", input.getText().toString());
        waitFor("the message, sent", () -> screenText(chat).contains("Hi Finn\nSent"));
        waitFor("Finn to get the message", () -> thread(finn).contains("Hi Finn"));

        // the screen asks the server again every 10 s while open
        write(finn, me, "Reply one");
        waitFor("the reply", () -> screenText(chat).contains("Reply one"));
        String screen = screenText(chat);
        assertEquals("sent once, read by Finn", screen.indexOf("Hi Finn\nRead"), screen.lastIndexOf("Hi Finn"));

        // a message the server refuses (Finn blocked Mia) shows the server's error
        call("a", "user.block_user", "auth", auth(finn), "block_duid", duid(me));
        input.setText("Are you there?");
        chat.findViewById(R.id.chatSendButton).performClick();
        waitForToast("You can't send messages to this member.");
    }

    @Test
    public void temporaryPictureFromTheGalleryGoesWithTheChosenSeconds() throws Exception {
        String me = newMember("Mia"), finn = newMember("Finn");
        write(finn, me, "Hello there");
        openChat(me);
        chat.findViewById(R.id.chatCamButton).performClick();
        Intent toCamera = shadowOf(chat).getNextStartedActivityForResult().intent;
        ShadowCamera.addCameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK, new Camera.CameraInfo());
        ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class, toCamera).setup();
        MessagesTest.opened.add(controller);
        CameraActivity camera = controller.get();

        camera.findViewById(R.id.camTimerLayout).performClick();
        ListView seconds = camera.findViewById(R.id.camTimerList);
        seconds.getAdapter().getView(2, null, seconds).findViewById(R.id.camTimerItemLayout).performClick();
        camera.findViewById(R.id.camFromGallery).performClick();
        Intent pick = shadowOf(camera).getNextStartedActivityForResult().intent;
        File picture = File.createTempFile("picked", ".jpg");
        Files.write(picture.toPath(), jpeg());
        shadowOf(camera).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        assertTrue(camera.isFinishing());

        shadowOf(chat).receiveResult(toCamera, Activity.RESULT_OK, null);
        waitFor("Finn to get the picture", () -> thread(finn).matches(".*\"type\":\"TEMPMEDIA\".*\"duration\":3,.*"));
    }

    @Test
    public void receivedTemporaryPictureShowsWithItsTimerThenCloses() throws Exception {
        String me = newMember("Mia"), finn = newMember("Finn");
        sendTemporaryPicture(finn, me, 3);
        openChat(me);
        ListView messages = chat.findViewById(R.id.chatList);
        messages.getAdapter().getView(0, null, messages).findViewById(R.id.chatItemImage).performLongClick();
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown.isShowing());
        assertEquals("3", ((TextView) shown.findViewById(R.id.txtTimer)).getText().toString());
        ImageView picture = shown.findViewById(R.id.chatShowImage);
        waitFor("the picture", () -> picture.getDrawable() != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertFalse(shown.isShowing());
        // the receiver's fetch started the picture's time on the server
        assertFalse(thread(me).contains("\"delete_time\":\"0000-00-00 00:00:00\""));
    }

    @Test
    public void optionsBlockUnblockReportWinkAndUnmatch() throws Exception {
        String me = newMember("Mia"), finn = newMember("Finn");
        write(finn, me, "Hello there");
        openChat(me);
        EditText input = chat.findViewById(R.id.chatEditMessage);

        option(R.id.chatBlock);
        waitForToast("User blocked");
        assertFalse(input.isEnabled());
        assertEquals(0, write(finn, me, "still there?"));
        chat.findViewById(R.id.chatOptionsButton).performClick();
        assertEquals("Unblock him", ((TextView) chat.findViewById(R.id.chatBlock)).getText().toString());
        chat.findViewById(R.id.chatBlock).performClick();
        waitForToast("User unblocked");
        assertTrue(input.isEnabled());
        assertEquals(1, write(finn, me, "still there?"));

        option(R.id.chatReport);
        waitForToast("Thank you, the user has been reported.");
        option(R.id.chatSendWink);
        waitFor("Finn to get the wink", () -> thread(finn).contains("\"type\":\"WINK\""));

        option(R.id.chatUnmatch);
        assertTrue(chat.isFinishing());
        waitFor("the thread to go", () -> !threadsOf(me).contains("thread_id"));
    }

    @Test
    public void nameOpensTheProfileAndDebugMenuSendsTheLog() throws Exception {
        String me = newMember("Mia"), finn = newMember("Finn");
        write(finn, me, "Hello there");
        openChat(me);

        chat.findViewById(R.id.chatFriendName).performClick();
        Intent profile = shadowOf(chat).peekNextStartedActivity();
        assertEquals(duid(finn), profile.getStringExtra(ProfileActivity.PROFILE_ITEM_ID));
        ProfileActivity shown = MessagesTest.open(chat, ProfileActivity.class);
        waitFor("Finn's profile", () -> screenText(shown).toLowerCase().contains(finn.split("@")[0]));

        shadowOf(chat).clickMenuItem(R.id.action_send_log);
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.hasExtra(Intent.EXTRA_TEXT));
    }
}
