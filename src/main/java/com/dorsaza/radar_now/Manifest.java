package com.dorsaza.radar_now;

/** Helper class for manifest permissions. */
public final class Manifest {
    /** Permission required to receive GCM messages. */
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE="com.dorsaza.radar_now.permission.C2D_MESSAGE";
    }
}
