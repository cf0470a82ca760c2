package net.ixsafen;

public final class Manifest {
    public static final class permission {
        /**
         * The value is identical to the one in net.ixsafen.plugins.googlecloudmessaging.Manifest.
         */
        public static final String C2D_MESSAGE = "com.example.snowpartylite.permission.C2D_MESSAGE";
    }
}
