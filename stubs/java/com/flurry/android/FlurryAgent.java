/*
 * Stand-in for the Flurry analytics SDK (an outside analytics service that is not rebuilt):
 * sessions and events are only written to the log.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public class FlurryAgent {
	private static final String TAG = "FlurryAgent";

	public static void onStartSession(Context context, String apiKey) {
		Log.d(TAG, "session start : " + context.getClass().getSimpleName());
	}

	public static void onEndSession(Context context) {
		Log.d(TAG, "session end : " + context.getClass().getSimpleName());
	}

	public static void logEvent(String event) {
		Log.d(TAG, "event : " + event);
	}
}
