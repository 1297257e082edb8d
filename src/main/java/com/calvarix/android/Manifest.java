/*
 * Permission name strings kept as constants in a nested permission class for use from code.
 */
package com.calvarix.android;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.calvarix.android.sailflow.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE="com.calvarix.android.sailflow.permission.MAPS_RECEIVE";
    }
}
