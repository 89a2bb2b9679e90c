/*
 * Reads and writes the user's search settings and stored login identity through two private
 * SharedPreferences files. getSettings and saveSettings share APP_PREFERENCES, and saveSettings
 * also copies gender to the current user and can send age range, gender and a seeking list to
 * ServerApi.editProfile. getUser, saveUser and deleteUser share APP_USER, where the auth value is
 * stored run through Cypher and read back through decypher. setDefaultPicture reorders a gallery
 * list and updates the current user's main picture.
 */
package com.daltetix.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.daltetix.NicheApplication;
import com.daltetix.apis.ServerApi;
import com.daltetix.objects.PictureItem;
import com.daltetix.objects.ProfileItem;
import com.daltetix.objects.SettingsParams;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SettingsManager {

    /**
     * The settings keys below live in this file, while the user identity keys live in APP_USER, so
     * blanking one set leaves the other untouched.
     */
    public static final String APP_PREFERENCES = "app_preferences";

    public static final String GENDER = "gender"; // local copy of the user gender, default: man
    public static final String SEARCH_DISTANCE = "search_distance"; // default: 260
    public static final String AGES_MIN = "ages_min"; // default: 18 years old
    public static final String AGES_MAX = "ages_max"; // default: 99 years old
    public static final String SHOW_MEN = "show_men"; // default: true
    public static final String SHOW_WOMEN = "show_women"; // default true

    public static final String NOTIFICATIONS_ON_MATCH = "notifications_on_match"; // default: true

    public static final String LIFESTYLE_RANGE = "lifestyle_range";
    public static final String PROFESSION_RANGE = "profession_range";
    
    public static final String GENDER_MALE = "man";
    public static final String GENDER_FEMALE = "woman";
    
    public static final String APP_USER = "app_user";
    public static final String USER_ID = "user_id";
    public static final String USER_AUTH = "user_auth";
    public static final String USER_MD5 = "user_md5";

	/**
	 * Each missing key falls back to a default, so before any save this yields man, 260, ages 18
	 * to 99, both genders shown, match notifications on and empty lifestyle and profession ranges.
	 */
	public static SettingsParams getSettings(Context ctx) {
		SettingsParams settings = new SettingsParams();
        SharedPreferences prefs = ctx.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);

        settings.gender = prefs.getString(GENDER, GENDER_MALE);
        settings.searchDistance = prefs.getInt(SEARCH_DISTANCE, 260);
        settings.ageMin = prefs.getInt(AGES_MIN, 18);
        settings.ageMax = prefs.getInt(AGES_MAX, 99);    
        settings.showMen = prefs.getBoolean(SHOW_MEN, true);
        settings.showWomen = prefs.getBoolean(SHOW_WOMEN, true);
        settings.notificationsOnMatch = prefs.getBoolean(NOTIFICATIONS_ON_MATCH, true);
        settings.lifestyleRange = prefs.getString(LIFESTYLE_RANGE, "");
        settings.professionRange = prefs.getString(PROFESSION_RANGE, "");
        return settings;
	}
	
	public static void saveSettings(SettingsParams settings, NicheApplication application, boolean updateOnWeb) {
	    SharedPreferences prefs = application.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(GENDER, settings.gender);
        editor.putInt(SEARCH_DISTANCE, settings.searchDistance);
        editor.putInt(AGES_MIN, settings.ageMin);
        editor.putInt(AGES_MAX, settings.ageMax);
        editor.putBoolean(SHOW_MEN, settings.showMen);
        editor.putBoolean(SHOW_WOMEN, settings.showWomen);
        editor.putBoolean(NOTIFICATIONS_ON_MATCH, settings.notificationsOnMatch);        
        editor.putString(LIFESTYLE_RANGE, settings.lifestyleRange);
        editor.putString(PROFESSION_RANGE, settings.professionRange);
        // apply updates the in-memory preferences at once and writes to disk in the background;
        // settings are saved locally even when no user is logged in.
        editor.apply();
        
        if (application.getCurrentUser() != null) {
        	// Gender is copied to the current user whether or not updateOnWeb is set, but seeking
        	// is copied only along with the server update.
        	application.getCurrentUser().gender = settings.gender;
        	if (updateOnWeb) {
        		ServerApi serverApi = NicheApplication.getServerApiInstance();
        	    Map<String, String> params = new LinkedHashMap<String, String>();
        	    params.put("gender", settings.gender);
        	    params.put("age_start", String.valueOf(settings.ageMin));
        	    params.put("age_end", String.valueOf(settings.ageMax));
        	    // Seeking is a comma list: both flags true gives "man,woman", only showWomen gives
        	    // "woman", and neither gives an empty string that is still sent.
        	    String seek = "";
        	    if (settings.showMen) seek += GENDER_MALE;
        	    if (settings.showWomen) {
        	    	if (seek.isEmpty()) {
        	    		seek += GENDER_FEMALE;
        	    	} else {
        	    		seek += "," + GENDER_FEMALE;
        	    	}
        	    }
        	    params.put("seeking", seek);
        	    application.getCurrentUser().seeking = seek;
        	    serverApi.editProfile(params);	    
        	}
   	   	}
	}
	
	public static ProfileItem getUser(Context ctx) {
		ProfileItem user = null;
        SharedPreferences prefs = ctx.getSharedPreferences(APP_USER, Context.MODE_PRIVATE);
        Cypher cy = new Cypher();
        // An empty or missing USER_ID means no stored user and gives null, which is also what
        // deleteUser leaves behind.
        String duid = prefs.getString(USER_ID, "");
        // A missing auth is read as the empty default, and decypher turns it into an empty string.
        String auth = cy.decypher(prefs.getString(USER_AUTH, ""));
        String md5 = prefs.getString(USER_MD5, "");
        if (!duid.isEmpty()) {
        	user = new ProfileItem();
        	user.duid = duid;
        	user.auth = auth;
        	user.md5 = md5;
        }
        return user;
	}
	
	public static void saveUser(ProfileItem user, Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(APP_USER, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        Cypher cy = new Cypher();
        editor.putString(USER_ID, user.duid);
        // Only auth goes through Cypher; cypher turns a null auth into an empty string, while duid
        // and md5 are stored as given.
        editor.putString(USER_AUTH, cy.cypher(user.auth));
        editor.putString(USER_MD5, user.md5);
        editor.apply();
	}
	
	public static void deleteUser(Activity activity) {
        SharedPreferences prefs = activity.getSharedPreferences(APP_USER, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Keys are overwritten with empty strings rather than removed, which getUser treats as no
        // user.
        editor.putString(USER_ID, "");
        editor.putString(USER_AUTH, "");
        editor.putString(USER_MD5, "");
        
        NicheApplication application = (NicheApplication) activity.getApplication();
        application.setUser(null);
        
        editor.apply();
	}
	
	/**
	 * Clears every default flag, then moves pic to index 0 with the flag set. The list is changed
	 * in place and also returned. If pic equals no entry, remove does nothing and the list grows
	 * by one. Needs a loaded user, or getCurrentUser() below throws.
	 */
	public static List<PictureItem> setDefaultPicture(Activity activity, PictureItem pic, List<PictureItem> gallery) {
		for (PictureItem p : gallery) {
			if (p.isDefaultPic) {
				p.isDefaultPic = false;
			}
		}
		pic.isDefaultPic = true;
		gallery.remove(pic);
		gallery.add(0, pic);
        NicheApplication application = (NicheApplication) activity.getApplication();
        application.getCurrentUser().mainPic = pic.getSmall();
        return gallery;
	}
}
