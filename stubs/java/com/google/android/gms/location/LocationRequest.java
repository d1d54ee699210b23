/* Stand-in for Google Play services (com.google.android.gms), whose app is absent here and which no registry here serves. */
package com.google.android.gms.location;

public final class LocationRequest {
    final int mPriority;
    final long mIntervalMillis;
    final long mMinUpdateIntervalMillis;

    private LocationRequest(int priority, long intervalMillis, long minUpdateIntervalMillis) {
        mPriority = priority;
        mIntervalMillis = intervalMillis;
        mMinUpdateIntervalMillis = minUpdateIntervalMillis;
    }

    @Override
    public String toString() {
        return "LocationRequest[priority " + mPriority + ", interval " + mIntervalMillis + " ms, min " + mMinUpdateIntervalMillis + " ms]";
    }

    public static final class Builder {
        private final int mPriority;
        private final long mIntervalMillis;
        private long mMinUpdateIntervalMillis = -1;

        public Builder(int priority, long intervalMillis) {
            mPriority = priority;
            mIntervalMillis = intervalMillis;
        }

        /** Fixes are handed on as they come; none is held back for accuracy. */
        public Builder setWaitForAccurateLocation(boolean wait) {
            return this;
        }

        public Builder setMinUpdateIntervalMillis(long millis) {
            mMinUpdateIntervalMillis = millis;
            return this;
        }

        public LocationRequest build() {
            return new LocationRequest(mPriority, mIntervalMillis,
                    mMinUpdateIntervalMillis < 0 ? mIntervalMillis : Math.min(mMinUpdateIntervalMillis, mIntervalMillis));
        }
    }
}
