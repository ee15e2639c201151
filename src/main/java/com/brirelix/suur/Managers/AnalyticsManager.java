package com.brirelix.suur.Managers;

import android.util.Log;

/**
 * Stand-in for the analytics service, which can't be had here: it writes each event and screen to
 * the log instead of sending it.
 */
public enum AnalyticsManager {
    INSTANCE;

    private static final String TAG = AnalyticsManager.class.getSimpleName();

    public void trackEvent(String category, String action, String label) {
        Log.i(TAG, "event: " + category + " / " + action + " / " + label);
    }

    public void trackScreen(String name) {
        Log.i(TAG, "screen: " + name);
    }
}
