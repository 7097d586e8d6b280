// Stand-in for Google Analytics' GoogleAnalytics (com.google.android.gms:play-services-analytics,
// not usable here). Trackers it makes keep their hits in memory; nothing is sent.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
