/*
 * Holds one permission-name constant, textually equal to the same field in net.ixsafen.Manifest.
 */
package net.ixsafen.plugins.googlecloudmessaging;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.example.snowpartylite.permission.C2D_MESSAGE";
    }
}
