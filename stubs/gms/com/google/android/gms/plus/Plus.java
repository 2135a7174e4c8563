/* Stand-in for Google Play services (not served here): only the members this app calls. */
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;

public final class Plus {
    public static final Api<Api.ApiOptions.NoOptions> API = new Api<>("Plus.API");
    public static final Scope SCOPE_PLUS_PROFILE = new Scope("https://www.googleapis.com/auth/plus.me");
    public static final Account AccountApi = new Account();

    private Plus() {}

    /** The account is the one the client was built for; no device account picker runs here. */
    public static final class Account {
        public String getAccountName(GoogleApiClient client) { return client.getAccountName(); }

        /**
         * Also disconnects the client, which the library's call does not do; there, callers
         * disconnect it themselves.
         */
        public void clearDefaultAccount(GoogleApiClient client) { client.disconnect(); }
    }
}
