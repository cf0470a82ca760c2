/*
 * Groups the native entry points under a single enum constant, so Java callers reach them as
 * Ivory_Java.Instance.Events, .Debug or .Localizations. Each nested holder only declares native
 * methods, and the enum creates one holder of each kind when the class initializes. SystemEvents
 * holds the event-name strings that are passed as the name argument of SystemEmit.
 */
package com.torverel.ivorysdk.core;

import androidx.annotation.NonNull;

/**
 * Java entry points into the native core: system events, the ImGui debug overlay and
 * localized texts.
 */
public enum Ivory_Java {
    /**
     * The only constant. An enum gives one instance per class loader without any extra locking.
     */
    Instance;

    /**
     * These final fields are built while the enum initializes, so they are never null once
     * Instance can be read.
     */
    public final Events Events = new Events();
    public final Debug Debug = new Debug();
    public final Localizations Localizations = new Localizations();

    public static final class Events
    {
        public native void SystemEmit(@NonNull String name);
        /**
         * The second overload takes arguments that the caller has already serialized into one JSON
         * string. The first sends the name alone.
         */
        public native void SystemEmit(@NonNull String name, @NonNull String jsonArguments);
    }

    public static final class Debug
    {
        public native void ImGuiText(@NonNull String text);
        /**
         * Returns the boolean from native code, and callers branch on it to act on the label.
         */
        public native boolean ImGuiButton(@NonNull String label);
        public native boolean CollapsingHeader(@NonNull String label);
    }

    public static final class Localizations
    {
        /**
         * The result is declared non-null, so callers use it without a null check.
         */
        @NonNull
        public native String GetLocalizedText(@NonNull String key);
    }

    /**
     * Names of the events that the Java side emits through Events.SystemEmit.
     */
    public static final class SystemEvents
    {
        /**
         * Each constant's value equals its field name, so the string that reaches native code is
         * the same identifier used in Java.
         */
        public static final String PLATFORM_APPLICATION_StartedFromLaunch = "PLATFORM_APPLICATION_StartedFromLaunch";
        public static final String PLATFORM_APPLICATION_StartedFromBackground = "PLATFORM_APPLICATION_StartedFromBackground";
        public static final String PLATFORM_APPLICATION_WillGainFocus = "PLATFORM_APPLICATION_WillGainFocus";
        public static final String PLATFORM_APPLICATION_GainedFocus = "PLATFORM_APPLICATION_GainedFocus";
        public static final String PLATFORM_APPLICATION_WillLoseFocus = "PLATFORM_APPLICATION_WillLoseFocus";
        public static final String PLATFORM_APPLICATION_LostFocus = "PLATFORM_APPLICATION_LostFocus";
        public static final String PLATFORM_WINDOW_Created = "PLATFORM_WINDOW_Created";
        public static final String PLATFORM_WINDOW_WillShow = "PLATFORM_WINDOW_WillShow";
        public static final String PLATFORM_WINDOW_Shown = "PLATFORM_WINDOW_Shown";
        public static final String PLATFORM_WINDOW_WillHide = "PLATFORM_WINDOW_WillHide";
        public static final String PLATFORM_WINDOW_Hidden = "PLATFORM_WINDOW_Hidden";
        public static final String PLATFORM_WINDOW_Destroyed = "PLATFORM_WINDOW_Destroyed";
        public static final String PLATFORM_DEVICE_OrientationWillChange = "PLATFORM_DEVICE_OrientationWillChange";
        public static final String PLATFORM_DEVICE_OrientationChanged = "PLATFORM_DEVICE_OrientationChanged";
        public static final String PLATFORM_URL_Opened = "PLATFORM_URL_Opened";
        public static final String PLATFORM_FILE_MoveDialogSuccessful = "PLATFORM_FILE_MoveDialogSuccessful";
        public static final String PLATFORM_FILE_MoveDialogFailed = "PLATFORM_FILE_MoveDialogFailed";
        public static final String PLATFORM_FILE_MoveDialogCancelled = "PLATFORM_FILE_MoveDialogCancelled";
        public static final String PLATFORM_GDPR_StatusInitialized = "PLATFORM_GDPR_StatusInitialized";
        public static final String PLATFORM_GDPR_ConsentGiven = "PLATFORM_GDPR_ConsentGiven";
        public static final String ADS_BANNER_ImpressionTracked = "ADS_BANNER_ImpressionTracked";
        public static final String ADS_INTERSTITIAL_ImpressionTracked = "ADS_INTERSTITIAL_ImpressionTracked";
        public static final String ADS_REWARDED_VIDEO_ImpressionTracked = "ADS_REWARDED_VIDEO_ImpressionTracked";
    }
}
