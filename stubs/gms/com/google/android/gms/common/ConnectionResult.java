/* Stand-in for Google Play services (not served here): only the members this app calls. */
package com.google.android.gms.common;

import android.app.PendingIntent;

public class ConnectionResult {
    public static final int SERVICE_MISSING = 1;
    public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
    public static final int SIGN_IN_REQUIRED = 4;

    private final int mErrorCode;
    private final PendingIntent mResolution;

    public ConnectionResult(int errorCode, PendingIntent resolution) {
        mErrorCode = errorCode;
        mResolution = resolution;
    }

    public int getErrorCode() { return mErrorCode; }

    public boolean hasResolution() { return mResolution != null; }

    public PendingIntent getResolution() { return mResolution; }
}
