/*
 * Exposes a single permission-name constant; its string matches every other Manifest here.
 */
package com.google.android.gms.identity;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.example.snowpartylite.permission.C2D_MESSAGE";
    }
}
