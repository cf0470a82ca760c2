/*
 * Defines one permission-name constant whose value equals the same field elsewhere here.
 */
package com.ixsafen.NAME;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.example.snowpartylite.permission.C2D_MESSAGE";
    }
}
