// Stand-in for the Google Analytics v2 EasyTracker, which no registry serves: it keeps which
// activities are started and sends nothing.
package com.google.analytics.tracking.android;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class EasyTracker {
	private static final EasyTracker instance = new EasyTracker();
	private final List<Activity> started = new ArrayList<Activity>();

	public static EasyTracker getInstance() {
		return instance;
	}

	public synchronized void activityStart(Activity activity) {
		started.add(activity);
	}

	public synchronized void activityStop(Activity activity) {
		started.remove(activity);
	}

	/** The activities between activityStart and activityStop. */
	public synchronized List<Activity> getStartedActivities() {
		return new ArrayList<Activity>(started);
	}
}
