package com.google.android.gms.location;

/**
 * Stand-in for Google Play services' LocationRequest (Google Play services is not on this
 * machine): how accurate and how often location updates should come.
 */
public final class LocationRequest {
    private int priority;
    private long intervalMillis;
    private long minUpdateIntervalMillis;

    private LocationRequest(int priority, long intervalMillis, long minUpdateIntervalMillis) {
        this.priority = checkPriority(priority);
        this.intervalMillis = intervalMillis;
        this.minUpdateIntervalMillis = minUpdateIntervalMillis;
    }

    /** The old factory: balanced accuracy, hourly, at most every ten minutes. */
    public static LocationRequest create() {
        return new LocationRequest(Priority.PRIORITY_BALANCED_POWER_ACCURACY, 3600000L, 600000L);
    }

    public LocationRequest setPriority(int priority) {
        this.priority = checkPriority(priority);
        return this;
    }

    public LocationRequest setInterval(long millis) {
        // Any value is stored, a negative one too, while the library rejects a negative interval.
        this.intervalMillis = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        // Likewise unchecked here, whereas the library rejects a negative value.
        this.minUpdateIntervalMillis = millis;
        return this;
    }

    public int getPriority() {
        return priority;
    }

    public long getIntervalMillis() {
        return intervalMillis;
    }

    public long getMinUpdateIntervalMillis() {
        return minUpdateIntervalMillis;
    }

    private static int checkPriority(int priority) {
        if (priority != 100 && priority != 102 && priority != 104 && priority != 105) {
            throw new IllegalArgumentException("priority " + priority + " must be a Priority.PRIORITY_* constant");
        }
        return priority;
    }

    public static final class Builder {
        private final int priority;
        private final long intervalMillis;
        private long minUpdateIntervalMillis = -1;

        public Builder(int priority, long intervalMillis) {
            if (intervalMillis < 0) throw new IllegalArgumentException("intervalMillis must be greater than or equal to 0");
            this.priority = checkPriority(priority);
            this.intervalMillis = intervalMillis;
        }

        public Builder setMinUpdateIntervalMillis(long millis) {
            if (millis < -1) throw new IllegalArgumentException("minUpdateIntervalMillis must be greater than or equal to 0");
            this.minUpdateIntervalMillis = millis;
            return this;
        }

        /** A minimum interval above the interval, or unset, becomes the interval. */
        public LocationRequest build() {
            long min = minUpdateIntervalMillis == -1 ? intervalMillis : Math.min(minUpdateIntervalMillis, intervalMillis);
            return new LocationRequest(priority, intervalMillis, min);
        }
    }
}
