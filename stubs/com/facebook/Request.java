// Stand-in for the Facebook Android SDK 3 Request: a "me" request answers, on the main thread,
// with the GraphUser of the session's test identity (null when the session is not opened).
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

public class Request {

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    private final Session session;
    private final GraphUserCallback callback;

    private Request(Session session, GraphUserCallback callback) {
        this.session = session;
        this.callback = callback;
    }

    public static Request newMeRequest(Session session, GraphUserCallback callback) {
        return new Request(session, callback);
    }

    public static void executeBatchAsync(Request... requests) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        for (Request request : requests) {
            mainHandler.post(request::complete);
        }
    }

    private void complete() {
        callback.onCompleted(session.user, new Response());
    }
}
