/*
 * Application object that owns the process-wide shared services: one image loader whose memory
 * cache is sized from the device heap, a lazily built server API, and the user loaded from stored
 * settings at startup. onCreate stores the instance in a static field that the static getters and
 * mobile web helpers read, so they work only after it has run. The web helpers build a login
 * address for the current user and either open it directly or first show an agreement dialog whose
 * acceptance is remembered.
 */
package com.daltetix;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.daltetix.activities.SplashActivity;
import com.daltetix.apis.ServerApi;
import com.daltetix.objects.ProfileItem;
import com.daltetix.utils.BackgroundManager;
import com.daltetix.utils.SettingsManager;
import com.daltetix.utils.TrackingManager;
import com.squareup.picasso.LruCache;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.Date;

import timber.log.Timber;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class NicheApplication extends Application {
    public static final long MESSAGE_POLLING_DEFAULT_MS = 300000; // 5 Mins
    public static final long MESSAGE_POLLING_CHAT_THREAD_MS = 10000; // 10 Secs

    static Picasso picassoInstance = null;

    /**
     * Current user, set in onCreate from SettingsManager and replaced through setUser.
     */
    public ProfileItem user;

    private static ServerApi serverApi;
    private static NicheApplication singleton;

    // One single picasso instance to be used globally (with a refactored memory cache)
    public static Picasso getPicassoInstance() {
        // Built on the first call from the application instance, so it needs onCreate to have set
        // the singleton field; later calls reuse the same loader and its cache.
        if (picassoInstance == null) {
            picassoInstance = new Picasso.Builder(singleton)
                    .listener(new Picasso.Listener() {
                        @Override
                        public void onImageLoadFailed(Picasso picasso, Uri uri, Exception exception) {
                            Timber.e("Picasso() - Failed to load image:" + uri);
                        }
                    })
                    .memoryCache(new LruCache(calculateMemoryCacheSize(singleton)))
                    .build();
        }
        return picassoInstance;
    }

    /**
     * Open mobile web login without rurl (redirection) parameter
     *
     * @param activity The activity to open it from
     */
    public static void openMobileWeb(final Activity activity) {
        // Delegates with a null path, which the overload treats like an empty one, so no redirect
        // parameter is added.
        openMobileWeb(activity, null);
    }

    /**
     * Open mobile web login with rurl (redirection) parameter, and a disclaimer, after agreement
     * it is going to open the mobile browser
     *
     * @param activity The activity to open it from
     * @param rurlPath Where to redirect the user after the login process
     */
    public static void openMobileWeb(final Activity activity, String rurlPath) {
        // Build login url for the browser
        String loginUriString = activity.getString(R.string.mobile_domain) +
                "/public/login?md5=" + singleton.getCurrentUser().md5 + "&process=1";
        // The md5 lookup above throws without a current user, so call this only after login; the
        // redirect path is percent-encoded as one value, so its own ? and = stay inside the
        // parameter.
        if (rurlPath != null && !rurlPath.isEmpty()) {
            loginUriString +=  "&rurl=" + Uri.encode(rurlPath);
        }

        final Uri loginUri = Uri.parse(loginUriString);

        // Create popup alert for mobile website yes/no
        final SharedPreferences sharedPref = activity.getSharedPreferences(SplashActivity.AGREEMENT_PREF_KEY, Context.MODE_PRIVATE);
        // The agreement flag defaults to false, so the first call on a device always shows the
        // dialog.
        boolean checked = sharedPref.getBoolean(SplashActivity.AGREEMENT_MOBILE_WEB_KEY, false);
        if (checked) {
            // User has seen alert and agreed before, launch browser and login directly
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, loginUri);
            activity.startActivity(browserIntent);
        } else {
            // Show alert message, then launch browser and login if user agrees
            final Dialog dialog = new Dialog(activity);
            // The platform requires window features to be requested before content is set, hence
            // this order.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.error_alert_options);

            // Dialog can be custom sized only when background is made transparent
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            // Set model text
            TextView alertTitle = (TextView) dialog.findViewById(R.id.loginAlertTitle);
            alertTitle.setText(activity.getString(R.string.mobile_web_alert_title));

            TextView alertMessage = (TextView) dialog.findViewById(R.id.loginAlertMessage);
            alertMessage.setText(activity.getString(R.string.mobile_web_alert_message));

            TextView alertButton = (TextView) dialog.findViewById(R.id.loginAlertOkButton);
            alertButton.setText(activity.getString(android.R.string.ok));
            alertButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The flag is saved before the browser launches, so every later call takes the
                    // direct branch above; apply writes it asynchronously.
                    SharedPreferences.Editor prefs = activity.getSharedPreferences(SplashActivity.AGREEMENT_PREF_KEY, Context.MODE_PRIVATE).edit();
                    prefs.putBoolean(SplashActivity.AGREEMENT_MOBILE_WEB_KEY, true);
                    prefs.apply();
                    dialog.dismiss();

                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, loginUri);
                    activity.startActivity(browserIntent);
                }
            });

            TextView alertCancelButton = (TextView) dialog.findViewById(R.id.loginAlertCancelButton);
            alertCancelButton.setText(activity.getString(android.R.string.cancel));
            alertCancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Cancel stores nothing, so the dialog appears again on the next call.
                    dialog.dismiss();
                }
            });

            dialog.show();
        }
    }

    /**
     * Example: duid 42 gives a path ending in duid=42, which openMobileWeb then encodes into the
     * rurl parameter.
     */
    public static void openMobileWebProfile(final Activity activity, String duid) {
        String rurlPath = "/members/user/profile_main?duid=" + duid;
        openMobileWeb(activity, rurlPath);
    }

    /**
     * Returns bytes for the image memory cache: a tenth of the per-app heap limit in megabytes,
     * using the large-heap limit when the manifest requests one. Example: a memory class of 64
     * gives 1024 * 1024 * 64 / 10 = 6710886 bytes.
     */
    static int calculateMemoryCacheSize(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        boolean largeHeap = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_LARGE_HEAP) != 0;
        int memoryClass = am.getMemoryClass();
        if (largeHeap && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // The large-heap query exists only from Honeycomb on, hence the version check and the
            // helper class below.
            memoryClass = ActivityManagerHoneycomb.getLargeMemoryClass(am);
        }

        // Our share is this 1/10 (10%) of available memory for this memory class.
        return 1024 * 1024 * memoryClass / 10;
    }

    // Main Server Api singleton
    public static ServerApi getServerApiInstance() {
        // Created on first use with the application instance and then shared; like the image
        // loader it relies on onCreate having set the singleton.
        if (serverApi == null) {
            serverApi = new ServerApi(singleton);
        }
        return serverApi;
    }

    public NicheApplication getInstance() {
        return singleton;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        BackgroundManager.init(this);

        // Release logging tree
        Timber.plant(new ProductionLoggingTree());

        // Assigned before the user load and tracking call below, so the static getters are usable
        // from that point on.
        singleton = this;

        // The field is null when onCreate starts, so this check passes and the user is read from
        // stored settings.
        if (getCurrentUser() == null) {
            user = SettingsManager.getUser(getApplicationContext());
        }

        TrackingManager.trackApplicationStart(this);

        // Sets the default font used by views inflated through the Calligraphy context wrapper,
        // with R.attr.fontPath as the attribute that can override it per view.
        CalligraphyConfig.initDefault("Fonts/Roboto-Regular.ttf", R.attr.fontPath);

        // log version and date
        String appVer = " Not able to get version";
        try {
            appVer = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Debug level, so with only the release tree planted above, which writes errors alone,
        // this line is dropped.
        Timber.d("Application() - App started! %s - %s - on %s", getPackageName(), appVer, new SimpleDateFormat("dd/MM/yyyy").format(new Date()));
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Timber.e("Application - onLowMemory");
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    public ProfileItem getCurrentUser() {
        return user;
    }

    public void setUser(ProfileItem user) {
        this.user = user;
    }

    // Hollow tree that only writes errors, so release builds still log them
    private static class ProductionLoggingTree extends Timber.HollowTree {
        /**
         * Every error is tagged with the package name read from the singleton, so this tree
         * depends on onCreate having assigned it.
         */
        private String getTag() {
            return singleton.getPackageName();
        }

        @Override
        public void e(String message, Object... args) {
            // Messages without arguments may contain '%' (e.g. encoded urls), so skip formatting
            Log.e(getTag(), args == null || args.length == 0 ? message : String.format(message, args));
        }

        @Override
        public void e(Throwable t, String message, Object... args) {
            Log.e(getTag(), args == null || args.length == 0 ? message : String.format(message, args), t);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static class ActivityManagerHoneycomb {
        /**
         * Kept in its own class so the Honeycomb-only call sits behind the version check in
         * calculateMemoryCacheSize.
         */
        static int getLargeMemoryClass(ActivityManager activityManager) {
            return activityManager.getLargeMemoryClass();
        }
    }
}
