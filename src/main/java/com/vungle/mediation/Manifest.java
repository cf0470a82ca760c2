/*
 * Holds a single permission-name constant, same text as the sibling Manifest classes.
 */
package com.vungle.mediation;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.example.snowpartylite.permission.C2D_MESSAGE";
    }
}
