/* Stand-in for Google Play services (not served here): only the members this app calls. */
package com.google.android.gms.common.api;

public final class Api<O extends Api.ApiOptions> {
    public interface ApiOptions {
        interface HasOptions extends ApiOptions {}
        interface NotRequiredOptions extends ApiOptions {}
        final class NoOptions implements NotRequiredOptions {}
    }

    private final String mName;

    public Api(String name) { mName = name; }

    public String getName() { return mName; }
}
