/* Stand-in for Google Play services (not served here): only the members this app calls. */
package com.google.android.gms.analytics;

import java.util.Map;

/** Keeps the screen name; send() drops the hit. */
public class Tracker {
    private final String mTrackingId;
    private String mScreenName;

    Tracker(String trackingId) { mTrackingId = trackingId; }

    /**
     * Does nothing here; the library's tracker reports uncaught exceptions when this is enabled.
     */
    public void enableExceptionReporting(boolean enable) {}

    public void enableAdvertisingIdCollection(boolean enable) {}

    public void enableAutoActivityTracking(boolean enable) {}

    public void setScreenName(String screenName) { mScreenName = screenName; }

    public void send(Map<String, String> hit) {}
}
