/* Stand-in for Google Play services (not served here): only the members this app calls. */
package com.google.android.gms.common.api;

public final class Scope {
    private final String mScopeUri;

    public Scope(String scopeUri) { mScopeUri = scopeUri; }

    @Override
    public String toString() { return mScopeUri; }
}
