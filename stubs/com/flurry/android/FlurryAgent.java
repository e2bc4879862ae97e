package com.flurry.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Flurry analytics agent (an outside service): logs the session calls it gets.
 */
public final class FlurryAgent {
    private static final String TAG = "FlurryAgent";

    public static void setReportLocation(boolean report) {
        Log.d(TAG, "report location " + report);
    }

    public static void onStartSession(Context context, String apiKey) {
        Log.d(TAG, "session started for " + apiKey);
    }

    public static void onEndSession(Context context) {
        Log.d(TAG, "session ended");
    }
}
