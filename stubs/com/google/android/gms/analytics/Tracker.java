// Stand-in for Google Analytics' Tracker (com.google.android.gms:play-services-analytics, not
// usable here). It takes the hits it is given and keeps the last ones in memory; nothing is sent.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    private static final int MAX_HITS = 100;

    private final String trackingId;
    private final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();
    private String screenName;
    private boolean exceptionReporting;
    private boolean autoActivityTracking;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    /**
     * This only keeps the flag. The library's tracker also installs an uncaught-exception handler
     * that reports crashes.
     */
    public void enableExceptionReporting(boolean enable) {
        exceptionReporting = enable;
    }

    public void enableAutoActivityTracking(boolean enable) {
        autoActivityTracking = enable;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public synchronized void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<String, String>(params);
        hit.put("tid", trackingId);
        if (screenName != null) {
            hit.put("cd", screenName);
        }
        hits.add(hit);
        if (hits.size() > MAX_HITS) {
            hits.remove(0);
        }
    }

    /** The last hits taken, oldest first. */
    public synchronized List<Map<String, String>> getHits() {
        return new ArrayList<Map<String, String>>(hits);
    }
}
