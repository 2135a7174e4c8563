/* Stand-in for Google Play services (not served here): only the members this app calls. */
package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.content.Intent;
import android.text.TextUtils;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * The sign-in Intent goes to whoever plays Google's part; the result Intent it sends back carries the
 * account's e-mail (AccountManager.KEY_ACCOUNT_NAME) and id token (AccountManager.KEY_AUTHTOKEN).
 */
public class GoogleSignInApi {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    public Intent getSignInIntent(GoogleApiClient client) {
        // Ignores the client and its sign-in options; the library builds its sign-in Intent from
        // them.
        return new Intent(ACTION_SIGN_IN);
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        String email = data == null ? null : data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        String idToken = data == null ? null : data.getStringExtra(AccountManager.KEY_AUTHTOKEN);
        if (TextUtils.isEmpty(email) || TextUtils.isEmpty(idToken)) {
            return new GoogleSignInResult(null);
        }
        return new GoogleSignInResult(new GoogleSignInAccount(email, idToken));
    }
}
