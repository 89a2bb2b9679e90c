/*
 * Holds the app-wide feature switches, gender default and server addresses that other classes
 * read, plus one helper that builds confetti particle emitters spread evenly across the screen
 * width. The helper configures and starts every emitter itself, and the caller keeps the returned
 * list.
 */
package com.daltetix;

import android.app.Activity;
import android.view.ViewGroup;

import com.plattysoft.leonids.ParticleSystem;

import java.util.ArrayList;
import java.util.List;

public class Constants {

    public static final boolean IS_GAY_APP = true;
    public static final String DEFAULT_GENDER = "man";

    public static final boolean FLURRY_ENABLED = true;                 // Flurry analytics
    public static final boolean ADJUST_ENABLED = true;                 // Adjust Tracker
    public static final boolean SHOW_POPUPS = true;
    public static final boolean SHOW_WINK_OPTION = true;
    public static final boolean SHOW_CHAT_GRID = true;                 // Chat grid on the chat screen
    public static final boolean FACEBOOK_LOGIN_ENABLED = true;         // Login with facebook
    public static final boolean SHOW_REGISTER_THANKS = true;
    public static final boolean SHOW_SEARCH_FILTERS = false;           // Search screen filters
    public static final boolean SHOW_MATCHES_TAB_ON_CHAT = true;
    public static final boolean MOBILE_SITE_LINK_ENABLED = true;

    public static final String REGISTER_THANKS_URL = "https://mobile.datingapp.example/members/user/app_thanks";

    /* Server */
    public static String ENDPOINT = "https://app.datingapp.example";
    /**
     * Computed once when the class is initialized, so assigning ENDPOINT later does not change
     * this value.
     */
    public static String METHOD_ENDPOINT = Constants.ENDPOINT + "/main.php";


    /**
     * Creates one emitter per confetti drawable, each placed at the centre of its own equal-width
     * slice of the screen, emitting from just above the top edge into the given view group.
     */
    public static List<ParticleSystem> createEmitterArray(Activity activity,
                                                          ViewGroup itsAMatchBackground) {
        int screenWidth = activity.getWindowManager().getDefaultDisplay().getWidth();
        List<Integer> emitters = new ArrayList<>();
        emitters.add(R.drawable.st_confetti_blue1);
        emitters.add(R.drawable.st_confetti_blue2);
        emitters.add(R.drawable.st_confetti_blue3);
        emitters.add(R.drawable.st_confetti_blue4);
        emitters.add(R.drawable.st_confetti_green1);
        emitters.add(R.drawable.st_confetti_green2);
        emitters.add(R.drawable.st_confetti_green3);
        emitters.add(R.drawable.st_confetti_green4);
        emitters.add(R.drawable.st_confetti_purple1);
        emitters.add(R.drawable.st_confetti_purple2);
        emitters.add(R.drawable.st_confetti_purple3);
        emitters.add(R.drawable.st_confetti_purple4);
        emitters.add(R.drawable.st_confetti_red1);
        emitters.add(R.drawable.st_confetti_red2);
        emitters.add(R.drawable.st_confetti_red3);
        emitters.add(R.drawable.st_confetti_yellow1);
        emitters.add(R.drawable.st_confetti_yellow2);
        emitters.add(R.drawable.st_confetti_yellow3);
        // Integer division: a 1080-pixel-wide screen with 18 drawables gives a step of 60, while a
        // screen narrower than 18 pixels gives 0, so every emitter would sit at x 0.
        int emitterStep = screenWidth / emitters.size();

        List<ParticleSystem> matchBackgroundEmitters = new ArrayList<>();
        for (int i = 0; i < emitters.size(); i++) {
            // Up to 300 particles of this drawable, each living 3000 ms, with speeds between 0.3
            // and 1.4 and angles from 15 to 170 degrees.
            ParticleSystem ps = new ParticleSystem(activity, 300, emitters.get(i), 3000);
            ps.setSpeedModuleAndAngleRange(0.3f, 1.4f, 15, 170);
            ps.setParentViewGroup(itsAMatchBackground);
            ps.setStartTime(5000);

            // Centre of slice i: with a step of 60, i = 0 gives x 30 and i = 17 gives round(60 *
            // 17.5) = 1050; emission runs at y -20, just above the view, at 5 particles per
            // second.
            int emiX = Math.round((emitterStep * (i + 0.5f)));
            ps.emit(emiX, -20, 5);
            matchBackgroundEmitters.add(ps);
        }
        return matchBackgroundEmitters;
    }
}
