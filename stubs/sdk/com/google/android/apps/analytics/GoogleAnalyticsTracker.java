// Stand-in for the old Google Analytics SDK's tracker, which no registry serves: it keeps the
// page paths it is asked to track and sends nothing.
package com.google.android.apps.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalyticsTracker {
	private static final GoogleAnalyticsTracker instance = new GoogleAnalyticsTracker();
	private final List<String> pageViews = new ArrayList<String>();

	public static GoogleAnalyticsTracker getInstance() {
		return instance;
	}

	public void startNewSession(String accountId, int dispatchPeriod, Context context) {
	}

	public synchronized void trackPageView(String path) {
		pageViews.add(path);
	}

	/** The paths tracked so far, oldest first. */
	public synchronized List<String> getTrackedPageViews() {
		return new ArrayList<String>(pageViews);
	}
}
