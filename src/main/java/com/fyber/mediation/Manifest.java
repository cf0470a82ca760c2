/*
 * Exposes one app-specific permission name as a compile-time string constant.
 */
package com.fyber.mediation;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.example.snowpartylite.permission.C2D_MESSAGE";
    }
}
