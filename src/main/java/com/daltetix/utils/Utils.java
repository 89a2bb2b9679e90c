package com.daltetix.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.daltetix.NicheApplication;
import com.daltetix.R;
import com.daltetix.activities.ErrorActivity;
import com.daltetix.activities.ProfileActivity;
import com.daltetix.activities.SlideActivity;
import com.facebook.Session;
import com.squareup.picasso.MemoryPolicy;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;

import timber.log.Timber;

/**
 * Static helpers shared by the screens and the server api. The toast helpers may be called from
 * any thread: they show their text on the main thread.
 */
public class Utils {

    // ===== Broadcasts, each action is the one its receivers filter on =====

    public static void broadcastDefaultPictureUpdated(Context context) {
        broadcast(context, "DefaultPictureUpdated");
    }

    public static void broadcastDefaultPictureUploading(Context context) {
        broadcast(context, "DefaultPictureUploading");
    }

    public static void broadcastPictureListChanged(Context context) {
        broadcast(context, "PictureListChanged");
    }

    // SlideActivity filters on this spelling
    public static void broadcastNewMessagesDisappear(Context context) {
        broadcast(context, "NewMessagesDisppear");
    }

    public static void broadcastMatchesListUpdated(Context context) {
        broadcast(context, "MatchesListUpdated");
    }

    public static void broadcastProfilesListUpdated(Context context) {
        broadcast(context, "ProfilesListUpdated");
    }

    private static void broadcast(Context context, String action) {
        Intent intent = new Intent(action);
        // Only this app's receivers get it
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    // ===== Messages to the user =====

    /**
     * Shows a server or input error as a toast.
     */
    public static void error(Context context, String message) {
        Timber.e("error() - %s", message);
        showToast(context, message, Toast.LENGTH_LONG);
    }

    /**
     * Tells the user that the server could not be reached.
     */
    public static void networkError(Context context) {
        Timber.e("networkError()");
        showToast(context, "Network error. Please check your connection and try again.", Toast.LENGTH_LONG);
    }

    /**
     * Shows a short toast; with args, message is a String.format pattern.
     */
    public static void makeToast(Context context, String message, Object... args) {
        showToast(context, args.length == 0 ? message : String.format(message, args), Toast.LENGTH_SHORT);
    }

    private static void showToast(final Context context, final String text, final int duration) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context.getApplicationContext(), text, duration).show();
            }
        });
    }

    private static void runOnMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    /**
     * Opens the full-screen alert (ErrorActivity) with one OK button. A null title keeps the
     * screen's default title.
     */
    public static void showAlertDialog(Context context, String title, String message) {
        startErrorActivity(context, title, message, ErrorActivity.SIMPLE_OPTION);
    }

    /**
     * Opens the terms screen: accepting stores the agreement, declining opens the terms page.
     */
    public static void showAlertDialogAgreement(Activity activity, String title, String message) {
        startErrorActivity(activity, title, message, ErrorActivity.AGREEMENT_OPTION);
    }

    private static void startErrorActivity(Context context, String title, String message, int options) {
        Intent intent = new Intent(context, ErrorActivity.class);
        intent.putExtra("errorTitle", title);
        intent.putExtra("errorMessage", message);
        intent.putExtra("errorOptions", options);
        // The server api passes the application context
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    // ===== Keyboard =====

    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = activity.getWindow().getDecorView();
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void showKeyBoard(Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    // ===== Pictures =====

    public static void setImageFromUrl(String url, ImageView view) {
        // Picasso refuses an empty path, while null just clears the view
        NicheApplication.getPicassoInstance().load(TextUtils.isEmpty(url) ? null : url).into(view);
    }

    /**
     * Like setImageFromUrl, but the picture is neither taken from nor kept in the memory cache.
     */
    public static void setImageFromUrlNoCache(String url, ImageView view) {
        NicheApplication.getPicassoInstance().load(TextUtils.isEmpty(url) ? null : url)
                .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                .into(view);
    }

    /**
     * Turns the URL of a picture's small size into the URL of its medium size: the size is the
     * last "_s" before the file extension (".../123_s.jpg" becomes ".../123_m.jpg"). Other URLs
     * come back unchanged.
     */
    public static String turnSIntoM(String url) {
        if (url == null) {
            return null;
        }
        int index = url.lastIndexOf("_s.");
        if (index < 0) {
            return url;
        }
        return url.substring(0, index) + "_m." + url.substring(index + 3);
    }

    /**
     * Decodes the picture file and turns it upright by the orientation in its EXIF data (as
     * CameraActivity writes it). Null if the file can't be decoded.
     */
    public static Bitmap getRotatedBitmap(String path) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            return null;
        }
        int degrees = 0;
        try {
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                degrees = 90;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                degrees = 180;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                degrees = 270;
            }
        } catch (IOException e) {
            Timber.d("getRotatedBitmap() - no exif data in %s: %s", path, e.getMessage());
        }
        if (degrees == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    // ===== Dates and places =====

    /**
     * A server timestamp (Unix time in seconds) as a Date.
     */
    public static Date getDateFromTimestamp(long timestamp) {
        return new Date(timestamp * 1000L);
    }

    /**
     * Date and time in the device's locale; style is a java.text.DateFormat style (e.g. 3, SHORT).
     */
    public static String formatDate(Date date, int style) {
        return DateFormat.getDateTimeInstance(style, style).format(date);
    }

    /**
     * Great-circle distance between two points in degrees, in miles ('M'), kilometres ('K') or
     * nautical miles ('N').
     */
    public static double calculateDistance(double lat1, double lon1, double lat2, double lon2, char unit) {
        double theta = Math.toRadians(lon1 - lon2);
        double phi1 = Math.toRadians(lat1);
        double phi2 = Math.toRadians(lat2);
        double cos = Math.sin(phi1) * Math.sin(phi2) + Math.cos(phi1) * Math.cos(phi2) * Math.cos(theta);
        // rounding can push the cosine of a zero distance just past 1
        double miles = Math.toDegrees(Math.acos(Math.min(1d, Math.max(-1d, cos)))) * 60 * 1.1515;
        if (unit == 'K') {
            return miles * 1.609344;
        } else if (unit == 'N') {
            return miles * 0.8684;
        }
        return miles;
    }

    // ===== Network and sessions =====

    public static boolean isNetworkOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Closes the Facebook session and forgets the stored user, so the next start asks for a login
     * again.
     */
    public static void doFacebookLogout(Activity activity) {
        Session session = Session.getActiveSession();
        if (session != null) {
            session.closeAndClearTokenInformation();
        }
        SettingsManager.deleteUser(activity);
    }

    // ===== Screens and intents =====

    /**
     * Opens another user's profile.
     */
    public static void showProfile(Activity activity, String duid) {
        Intent intent = new Intent(activity, ProfileActivity.class);
        intent.putExtra(ProfileActivity.PROFILE_SHOW, true);
        intent.putExtra(ProfileActivity.PROFILE_ITEM_ID, duid);
        activity.startActivity(intent);
    }

    /**
     * Slides the main screen to its "left" (menu) or "right" (messages) page, any other value to
     * the center. Posted, so it never runs inside the pager's own fragment changes.
     */
    public static void handleMoveFragment(final Activity activity, String direction) {
        if (!(activity instanceof SlideActivity) || activity.isFinishing()) {
            return;
        }
        final SlideActivity.SlidePosition position = "left".equals(direction) ? SlideActivity.SlidePosition.MENU
                : "right".equals(direction) ? SlideActivity.SlidePosition.MATCHES : SlideActivity.SlidePosition.CONTENT;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ((SlideActivity) activity).setSlidePostion(position);
            }
        });
    }

    /**
     * Lets the user share an invitation to the app through any app that sends text.
     */
    public static void sendInvitation(Activity activity) {
        String appName = activity.getString(R.string.app_name);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, appName);
        intent.putExtra(Intent.EXTRA_TEXT, "Join me on " + appName + ": https://play.google.com/store/apps/details?id="
                + activity.getPackageName());
        activity.startActivity(Intent.createChooser(intent, "Invite friends"));
    }

    /**
     * Lets the user send the app's log by e-mail or any app that sends text.
     */
    public static void sendLog(Context context, String log) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name) + " log");
        intent.putExtra(Intent.EXTRA_TEXT, log);
        Intent chooser = Intent.createChooser(intent, "Send log");
        // The server api passes the application context
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }
}
