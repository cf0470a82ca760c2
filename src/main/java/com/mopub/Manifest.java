/*
 * Gives code in this package a constant holding one permission-name string.
 */
package com.mopub;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.example.snowpartylite.permission.C2D_MESSAGE";
    }
}
