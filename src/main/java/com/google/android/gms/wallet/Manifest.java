/*
 * Nested permission class carries one constant string naming a permission for callers.
 */
package com.google.android.gms.wallet;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.example.snowpartylite.permission.C2D_MESSAGE";
    }
}
