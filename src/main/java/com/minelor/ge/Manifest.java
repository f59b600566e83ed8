/*
 * Holds the app's custom C2D_MESSAGE permission name as a string constant.
 */
package com.minelor.ge;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.minelor.ge.permission.C2D_MESSAGE";
    }
}
