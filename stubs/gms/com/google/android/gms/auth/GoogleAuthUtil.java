/* Stand-in for Google Play services (not served here): only the members this app calls. */
package com.google.android.gms.auth;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

import java.io.IOException;

/**
 * No Google account service runs here, so no token is ever issued on the spot: getToken always asks
 * for consent, and whoever plays Google's part answers that Intent with the token under
 * AccountManager.KEY_AUTHTOKEN.
 */
public final class GoogleAuthUtil {
    public static final String ACTION_CONSENT = "com.google.android.gms.auth.CONSENT";

    private GoogleAuthUtil() {}

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        if (accountName == null || accountName.isEmpty()) {
            throw new GoogleAuthException("BadUsername");
        }
        throw new UserRecoverableAuthException("NeedPermission", new Intent(ACTION_CONSENT)
                .putExtra(AccountManager.KEY_ACCOUNT_NAME, accountName).putExtra("scope", scope));
    }

    /** Tokens are not cached on this side, so there is nothing to drop. */
    public static void clearToken(Context context, String token) throws IOException, GoogleAuthException {
        if (token == null) {
            throw new GoogleAuthException("BadToken");
        }
    }
}
