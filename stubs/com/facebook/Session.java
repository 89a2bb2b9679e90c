// Stand-in for the Facebook Android SDK 3 Session: a plain sign-in stand-in. There is always an
// active session; the LoginButton opens a new one for the test identity (see GraphUser.testUser)
// and calls the status callbacks of its activity's resumed UiLifecycleHelpers; closing clears
// the token.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.Log;

import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.List;

public class Session {

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    /** The resumed UiLifecycleHelpers. */
    static final List<UiLifecycleHelper> resumedHelpers = new ArrayList<>();

    private static Session activeSession = new Session(null);

    /** The signed-in test identity, null unless opened. */
    GraphUser user;
    private SessionState state;

    private Session(GraphUser user) {
        this.user = user;
        this.state = user == null ? SessionState.CREATED : SessionState.OPENED;
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    /**
     * The LoginButton's click: opens a new active session for the test identity and calls the
     * status callbacks of the resumed UiLifecycleHelpers of the button's activity.
     */
    public static void openActiveSession(Context context, List<String> permissions) {
        activeSession = new Session(GraphUser.testUser());
        Log.d("Session", "opened for " + activeSession.user.getId() + " with permissions " + permissions);
        while (!(context instanceof Activity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        for (UiLifecycleHelper helper : new ArrayList<>(resumedHelpers)) {
            if (helper.activity == context) {
                helper.callback.call(activeSession, activeSession.state, null);
            }
        }
    }

    public boolean isOpened() {
        return state == SessionState.OPENED;
    }

    public String getAccessToken() {
        return user == null ? null : "fbtoken-" + user.getId();
    }

    public void closeAndClearTokenInformation() {
        user = null;
        state = SessionState.CLOSED;
    }
}
