/* Stand-in for Google Play services (not served here): only the members this app calls. */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

/** Connects at once on this machine: there is no Play services process to bind to. */
public class GoogleApiClient {
    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);
        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(com.google.android.gms.common.ConnectionResult result);
    }

    private final List<ConnectionCallbacks> mCallbacks;
    private final String mAccountName;
    private boolean mConnected;

    private GoogleApiClient(List<ConnectionCallbacks> callbacks, String accountName) {
        mCallbacks = callbacks;
        mAccountName = accountName;
    }

    public String getAccountName() { return mAccountName; }

    public void connect() {
        mConnected = true;
        // Callbacks run inside connect(), before it returns; in the library, connect() returns at
        // once and onConnected comes later.
        for (ConnectionCallbacks callback : mCallbacks) {
            callback.onConnected(null);
        }
    }

    public void disconnect() { mConnected = false; }

    public boolean isConnected() { return mConnected; }

    public static final class Builder {
        private final List<ConnectionCallbacks> mCallbacks = new ArrayList<>();
        private String mAccountName;

        public Builder(Context context) {}

        /**
         * Ignored here; in the library, this makes the client connect and disconnect with the
         * activity by itself.
         */
        public Builder enableAutoManage(FragmentActivity activity, OnConnectionFailedListener listener) { return this; }

        public <O extends Api.ApiOptions.HasOptions> Builder addApi(Api<O> api, O options) { return this; }

        public Builder addApi(Api<? extends Api.ApiOptions.NotRequiredOptions> api) { return this; }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            mCallbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) { return this; }

        public Builder addScope(Scope scope) { return this; }

        public Builder setAccountName(String accountName) {
            mAccountName = accountName;
            return this;
        }

        public GoogleApiClient build() { return new GoogleApiClient(mCallbacks, mAccountName); }
    }
}
