package com.daltetix.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * Tells its listeners when the app as a whole goes to the background (its last started activity
 * stops) and comes back to the foreground (an activity starts again). Activities recreated for a
 * configuration change do not count as leaving.
 */
public class BackgroundManager implements Application.ActivityLifecycleCallbacks {

    public interface Listener {
        void onBecameForeground();

        void onBecameBackground();
    }

    private static BackgroundManager instance;

    private final List<Listener> listeners = new ArrayList<Listener>();
    private int startedActivities = 0;
    private boolean changingConfigurations = false;

    /**
     * Called once from the Application's onCreate.
     */
    public static BackgroundManager init(Application application) {
        instance = new BackgroundManager();
        application.registerActivityLifecycleCallbacks(instance);
        return instance;
    }

    public static BackgroundManager get() {
        return instance;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivities++;
        if (startedActivities == 1 && !changingConfigurations) {
            Timber.d("BackgroundManager - became foreground");
            // A copy, because a listener may remove itself while being told
            for (Listener listener : new ArrayList<Listener>(listeners)) {
                listener.onBecameForeground();
            }
        }
        changingConfigurations = false;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedActivities--;
        changingConfigurations = activity.isChangingConfigurations();
        if (startedActivities == 0 && !changingConfigurations) {
            Timber.d("BackgroundManager - became background");
            for (Listener listener : new ArrayList<Listener>(listeners)) {
                listener.onBecameBackground();
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
