package com.galrotra.xgps.googleanalytics;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Logger;
import com.google.android.gms.analytics.Tracker;

import galrotra.xgps.R;

public class GoogleAnalyticsTrackers {
	private static Tracker applicationTracker;
	
	/**
	 * Gets the {@link com.google.android.gms.analytics.Tracker} for Google Analytics according to
	 * the configuration in res/xml/application_tracker.xml.  Tracking specific to how the app is being used.
	 *
	 * @param context Context to use to get the {@link com.google.android.gms.analytics.GoogleAnalytics} instance.
	 * @return Application Tracker used to track use of the app
	 */
	synchronized public static Tracker getTracker(Context context) {
		// Created on the first call and reused afterwards. The method is synchronized so that two
		// first calls at once still build only one tracker.
		if(applicationTracker == null) {
			// The application context keeps the analytics singleton from holding on to an
			// Activity.
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(context.getApplicationContext());

			// Send hits to Google Analytics.
			analytics.setDryRun(false);

			// Log only errors in production.
			analytics.getLogger().setLogLevel(Logger.LogLevel.ERROR);  

			applicationTracker = analytics.newTracker(R.xml.application_tracker);
		}
		
		return applicationTracker;
	}
}
