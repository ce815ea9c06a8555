// Stand-in for Google Play services' Api (the Play services host app is not available here).
package com.google.android.gms.common.api;

/** Names an API a GoogleApiClient is built with. */
public final class Api {
    private final String name;

    public Api(String name) {
        this.name = name;
    }

    public String getName() { return name; }
}
