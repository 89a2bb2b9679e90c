package com.daltetix.utils;

/**
 * Identifiers of the app's analytics trackers.
 */
public enum GoogleAnalyticsTracker {
	/**
	 * Sole tracker identifier. Each further tracker needs its own constant here.
	 */
	APP_TRACKER
}
