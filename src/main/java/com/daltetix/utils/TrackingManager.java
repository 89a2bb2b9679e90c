/*
 * Forwards app events to the Adjust and Flurry SDKs through static calls, reading Adjust event
 * tokens and the Flurry key from string resources. Some hooks have empty bodies, and GPSTracker
 * feeds location fixes in through trackLocationUpdate.
 */
package com.daltetix.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.ReferrerReceiver;
import com.flurry.android.FlurryAgent;
import com.daltetix.R;

public class TrackingManager {

	/**
	 * Hands the install intent to Adjust's ReferrerReceiver only when its extras carry a referrer
	 * string; no extras or no referrer does nothing.
	 */
	public static void trackInstallReferrer(Context context, Intent intent) {
		Bundle b = intent.getExtras();
		String referrer = null;
		if (b != null) {
			referrer = b.getString("referrer");
		}
		if (referrer != null) {
			// Send the intent's information off to Adjust to measure app
			// attribution
			new ReferrerReceiver().onReceive(context, intent);
		}
	}

	public static void trackApplicationStart(Context context) {
		FlurryAgent.setLogEnabled(false);
		FlurryAgent.init(context, context.getString(R.string.flurry_key));
	}
	
	public static void trackActivityStart(Context context) {
	}
	
	public static void trackActivityStop(Context context) {
	}

	public static void trackActivityPause(Context context) {
		Adjust.onPause();
	}
	
	public static void trackActivityResume(Context context) {
		// The cast means callers must pass an Activity; any other Context throws
		// ClassCastException.
		Adjust.onResume((Activity) context);
	}
	
	public static void trackLogin(Context context, String duid) {
		Adjust.trackEvent(context.getString(R.string.adjust_login_event_token));
		FlurryAgent.logEvent("login");
	}
	
	public static void trackRegistration(Context context, String duid) {
		Adjust.trackEvent(context.getString(R.string.adjust_registration_event_token));
		FlurryAgent.logEvent("register");	
	}
	
	public static void trackMessageSent(Context context, String duid) {
		Adjust.trackEvent(context.getString(R.string.adjust_send_message_event_token));
		FlurryAgent.logEvent("message_sent");
	}
	
	public static void trackSearch(Context context, String duid) {
	}
	
	public static void trackPhotoUpload(Context context, String duid) {
		Adjust.trackEvent(context.getString(R.string.adjust_photo_upload_event_token));
		FlurryAgent.logEvent("photo_upload");
	}
	
	public static void trackLocationUpdate(Context context, double latitude, double longitude) {
		// Coordinates are narrowed to float, which keeps about seven significant digits, so
		// roughly the fifth decimal place of a latitude such as 48.85661 may be rounded.
		FlurryAgent.setLocation((float) latitude, (float) longitude);
	}
	
	public static void trackPurchase(Context context, String duid, String price, String currency) {
	}

}
