/*
 * Holds one permission-name string constant, identical in text to the other Manifest classes.
 */
package com.google.android.gms.appstate;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.example.snowpartylite.permission.C2D_MESSAGE";
    }
}
