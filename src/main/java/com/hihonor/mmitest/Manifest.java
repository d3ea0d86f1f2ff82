/*
 * Holds one permission name constant, SECURITY_ACTIVITY, inside a nested class named permission.
 */
package com.hihonor.mmitest;

public final class Manifest {
    public static final class permission {
        public static final String SECURITY_ACTIVITY = "android.permission.SECURITY_ACTIVITY";
    }
}
