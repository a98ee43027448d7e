package com.google.android.gms.location;

/** Stand-in for Google Play services' location Priority constants (Google Play services is not on this machine). */
public final class Priority {
    /**
     * Lacks PRIORITY_LOW_POWER and PRIORITY_PASSIVE.
     */
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    private Priority() {}
}
