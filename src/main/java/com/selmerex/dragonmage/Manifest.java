/*
 * Holds one permission-name constant under the app's package.
 */
package com.selmerex.dragonmage;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.selmerex.dragonmage.permission.C2D_MESSAGE";
    }
}
