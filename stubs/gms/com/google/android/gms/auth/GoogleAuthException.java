/* Stand-in for Google Play services (not served here): only the members this app calls. */
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) { super(message); }
}
