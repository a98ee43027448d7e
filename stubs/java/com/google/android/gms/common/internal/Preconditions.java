package com.google.android.gms.common.internal;

/**
 * Stand-in for Google Play services' Preconditions (the client library is not on this machine):
 * the argument check the route map calls.
 */
public final class Preconditions {
    private Preconditions() {}

    /** Returns the reference; a null one throws NullPointerException with the message. */
    public static <T> T checkNotNull(T reference, Object errorMessage) {
        if (reference == null) throw new NullPointerException(String.valueOf(errorMessage));
        return reference;
    }
}
