/*
 * Tests GCM push handling in the app under Robolectric, from MainActivity's registration at launch
 * to what a delivered push posts and where tapping it leads. Push intents are built by gcmIntent,
 * given fixed sender and text by push or a special kind by pushOfType, and handed to deliver.
 * deliver sends the ordered RECEIVE broadcast, then runs the GcmIntentService that the receiver
 * started, so any notification is posted before the test reads NotificationManager. Tapping is
 * simulated by relaunching MainActivity with the intent saved in the notification's content
 * PendingIntent. The last test checks that the install referrer broadcast ends in a log line under
 * the Adjust tag.
 */
package com.daltetix;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.daltetix.activities.ChatActivity;
import com.daltetix.activities.SlideActivity;
import com.daltetix.apis.DataProvider;
import com.daltetix.components.SlidePager;
import com.daltetix.gcm.GcmIntentService;
import com.daltetix.objects.ProfileItem;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** GCM registration at start, a push in and out of the app, and the install referrer. */
public class PushTest extends AppTest {

    /**
     * The Robolectric application; posted notifications and started services are read back from
     * its shadows.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void registersAtStartAndTappedPushOpensTheChat() throws Exception {
        // The member who receives the push; newMember's result is used as the email for
        // sendMessage and storeLogin.
        String email = newMember("Away");
        // The stored login's duid is what each push names in my_duid, so the app treats the push
        // as addressed to the signed-in member.
        ProfileItem me = storeLogin(email);
        MainActivity main = launch(MainActivity.class).get();
        SharedPreferences gcmPrefs = main.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
        // The id is read after launch returns, so the test polls until the preference is non-empty
        // instead of reading it once.
        waitFor("the registration id", () -> !gcmPrefs.getString(MainActivity.PROPERTY_REG_ID, "").isEmpty());
        // The static gcmRegisterId and the stored preference must hold the same id.
        assertEquals(MainActivity.gcmRegisterId, gcmPrefs.getString(MainActivity.PROPERTY_REG_ID, ""));
        // the member leaves the main screen for another app
        open(main, SlideActivity.class).pause().stop();

        // The thread comes from the backend's answer to a real send, so the chat opened later has
        // messages to show.
        String thread = threadOf(sendMessage(newMember("Writer"), email, "are you around?"));
        // Type "1" is the chat-message push: it posts a notification built from username and
        // message, unlike types 2 and 3 in the test below.
        push(me.duid, "1", thread);
        // the chat finds its thread in the messages that the notification fetched
        waitFor("the messages", () -> DataProvider.getInstance().findMessageItemByTheadId(thread) != null);
        // onlyNotification fails unless exactly one notification was posted.
        Notification notification = onlyNotification();
        // A chat push's text joins the username and message as "Writer: are you around?", using
        // the values that push adds.
        assertEquals("Writer: are you around?", notification.extras.getString(Notification.EXTRA_TEXT));

        // getSavedIntent gives the intent wrapped by the PendingIntent; relaunching MainActivity
        // with it stands in for the user's tap.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        SlideActivity slide = follow(launch(MainActivity.class, tap).get(), SlideActivity.class);
        // A chat push opens the pager on page 2, whereas the basic push test expects page 1.
        assertEquals(2, ((SlidePager) slide.findViewById(R.id.pager)).getCurrentItem());
        ChatActivity chat = follow(slide, ChatActivity.class);
        // Reaching the message text proves the chat found the thread in the messages the
        // notification had fetched.
        waitFor("the thread", () -> screenText(chat).contains("are you around?"));
    }

    @Test
    public void turnedMainScreenDoesNotOpenThePushedChatAgain() throws Exception {
        storeLogin(newMember("Turn"));
        // The same extras a tapped chat push carries: route "messages" and a thread id.
        Intent tap = new Intent().putExtra("route", "messages").putExtra("thread_id", "1");
        ActivityController<SlideActivity> slide = open(launch(MainActivity.class, tap).get(), SlideActivity.class);
        // The first SlideActivity forwards straight to ChatActivity.
        assertEquals(ChatActivity.class.getName(), shadowOf(slide.get()).getNextStartedActivity().getComponent().getClassName());
        // recreate stands in for a rotation; the new SlideActivity gets the same launch intent.
        slide.recreate();
        // The route must be handled once, so the recreated screen starts no second chat.
        assertNull(shadowOf(slide.get()).getNextStartedActivity());
    }

    @Test
    public void pushWhileAScreenIsOpenRefreshesItsMessages() throws Exception {
        String email = newMember("Open");
        ProfileItem me = storeLogin(email);
        sendMessage(newMember("Early"), email, "first hello");
        // The receiving member's main screen is open and in front when the push arrives.
        SlideActivity slide = openMainScreen(email);
        waitFor("the first messages", () -> screenText(slide).contains("first hello"));

        push(me.duid, "1", threadOf(sendMessage(newMember("Caller"), email, "look at the grid")));
        // The open screen refreshes its message list from the push.
        waitFor("the refreshed messages", () -> screenText(slide).contains("look at the grid"));
        // While a screen shows the messages, no notification is posted.
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void pushesForNoOneHereOrWithoutANotificationPostNothing() throws Exception {
        String email = newMember("Quiet");
        ProfileItem me = storeLogin(email);
        String thread = threadOf(sendMessage(newMember("Other"), email, "hi"));
        // Appending "0" gives a duid that isn't the signed-in member's.
        push(me.duid + "0", "1", thread);
        push(null, "1", thread);
        // Types 2 and 3 are pushes that post no notification.
        push(me.duid, "2", thread);
        push(me.duid, "3", thread);
        // GCM's "deleted messages" event carries no message to show.
        pushOfType(me.duid, GoogleCloudMessaging.MESSAGE_TYPE_DELETED);
        ((NicheApplication) app).setUser(null);
        push(me.duid, "1", thread);
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void basicPushOpensTheAppOnItsCenterPage() throws Exception {
        ProfileItem me = storeLogin(newMember("Basic"));
        // Type "4" with no thread: only the message extra is shown.
        Intent basic = gcmIntent(me.duid, "4", null).putExtra("message", "New members near you");
        deliver(basic);
        Notification notification = onlyNotification();
        // The basic push shows the message alone, without the "username: " prefix a chat push
        // gets.
        assertEquals("New members near you", notification.extras.getString(Notification.EXTRA_TEXT));

        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        // Without a route extra, MainActivity has no chat to forward to.
        assertFalse(tap.hasExtra("route"));
        SlideActivity slide = follow(launch(MainActivity.class, tap).get(), SlideActivity.class);
        // Page 1 is the pager's centre page.
        assertEquals(1, ((SlidePager) slide.findViewById(R.id.pager)).getCurrentItem());
        // Nothing is started after the main screen, so no chat opens.
        assertNull(shadowOf(slide).getNextStartedActivity());
    }

    @Test
    public void storedRegistrationIsKeptUntilTheAppVersionChanges() throws Exception {
        storeLogin(newMember("Again"));
        SharedPreferences gcmPrefs = app.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
        // The installed versionCode, against which MainActivity compares the stored
        // PROPERTY_APP_VERSION.
        int version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
        // commit writes synchronously, so the launch on the next line already sees the stored id
        // and version.
        gcmPrefs.edit().putString(MainActivity.PROPERTY_REG_ID, "earlier-id").putInt(MainActivity.PROPERTY_APP_VERSION, version).commit();
        launch(MainActivity.class);
        // With the version matching, the stored id is reused at launch, so no waiting is needed.
        assertEquals("earlier-id", MainActivity.gcmRegisterId);

        // A stored version one below the installed one marks the stored id as stale.
        gcmPrefs.edit().putInt(MainActivity.PROPERTY_APP_VERSION, version - 1).commit();
        launch(MainActivity.class);
        // A fresh registration replaces the old id asynchronously, so the test polls for the
        // change.
        waitFor("a new registration", () -> !"earlier-id".equals(gcmPrefs.getString(MainActivity.PROPERTY_REG_ID, "")));
        // The new registration also stores the current version.
        assertEquals(version, gcmPrefs.getInt(MainActivity.PROPERTY_APP_VERSION, 0));
    }

    @Test
    public void installReferrerReachesAdjust() {
        // Clearing the log keeps earlier tests' lines from satisfying the check.
        ShadowLog.clear();
        // The Play Store's install referrer broadcast, with its referrer extra.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=friends"));
        // Idling the main looper runs the broadcast's receivers before the logs are read.
        shadowOf(Looper.getMainLooper()).idle();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Adjust");
        assertTrue(logs.stream().anyMatch(log -> log.msg.equals("install referrer utm_source=friends")));
    }

    private static String threadOf(JsonObject sent) {
        return sent.getAsJsonObject("result").get("thread_id").getAsString();
    }

    /**
     * The action and the app-package category match a GCM delivery; null arguments are put as
     * extras with null values, as the null-duid case relies on.
     */
    private static Intent gcmIntent(String duid, String type, String thread) {
        return new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.daltetix")
                .putExtra("my_duid", duid).putExtra("type", type).putExtra("thread_id", thread);
    }

    private void push(String duid, String type, String thread) {
        // Every push has the sender "Writer" and the text "are you around?", which the chat tests
        // expect to see.
        deliver(gcmIntent(duid, type, thread).putExtra("username", "Writer").putExtra("message", "are you around?"));
    }

    private void pushOfType(String duid, String messageType) {
        // The type stays "1", so only message_type marks the push as special.
        deliver(gcmIntent(duid, "1", "1").putExtra("message_type", messageType));
    }

    /** GCM's ordered broadcast; the service that the receiver starts runs as the system would run it. */
    private void deliver(Intent push) {
        // Delivered as an ordered broadcast with no receiver permission, as GCM does.
        app.sendOrderedBroadcast(push, null);
        shadowOf(Looper.getMainLooper()).idle();
        // The receiver only starts the service; its intent is taken from the application's started
        // services.
        Intent started = shadowOf(app).getNextStartedService();
        // The service runs on this thread through create, handleIntent and destroy, so its work is
        // done when deliver returns.
        Robolectric.buildIntentService(GcmIntentService.class, started).create().handleIntent().destroy();
        // A second idle runs whatever the service posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private Notification onlyNotification() {
        List<Notification> posted = notifications();
        // Fails when no notification or more than one was posted.
        assertEquals(1, posted.size());
        return posted.get(0);
    }
}
