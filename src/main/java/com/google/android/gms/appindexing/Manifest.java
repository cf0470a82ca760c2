/*
 * Holds one permission name as a compile-time string constant for referencing code.
 */
package com.google.android.gms.appindexing;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.example.snowpartylite.permission.C2D_MESSAGE";
    }
}
