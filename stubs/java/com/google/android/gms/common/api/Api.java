package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' Api (Google Play services is not on this machine): the name
 * of a service API a GoogleApiClient is built with.
 */
public final class Api<O extends Api.ApiOptions> {
    public interface ApiOptions {
        final class NoOptions implements ApiOptions {
            private NoOptions() {}
        }
    }

    private final String name;

    public Api(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
