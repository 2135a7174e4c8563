/* Stand-in for Google Play services (not served here): only the members this app calls. */
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;

/** Builds hits and sends nothing. */
public class GoogleAnalytics {
    private static GoogleAnalytics sInstance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    /**
     * Does nothing here; in the library, this sets the interval, in seconds, at which stored hits
     * are sent.
     */
    public void setLocalDispatchPeriod(int seconds) {}

    public Tracker newTracker(String trackingId) { return new Tracker(trackingId); }

    public void reportActivityStart(Activity activity) {}
}
