// Stand-in for the native host's side of Ivory_Java (the native host is not served): Robolectric
// shadows that answer the native methods of its events, debug overlay and localizations.
package com.example.snowpartylite.host;

import com.torverel.ivorysdk.core.Ivory_Java;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Shadows log events and ImGui calls to NativeHost; buttons and headers answer true only for
 * labels in pressedLabels, and a key without localized text returns itself.
 */
public class ShadowIvoryJava {
    @Implements(Ivory_Java.Events.class)
    public static class ShadowEvents {
        @Implementation
        public void SystemEmit(String name) {
            NativeHost.record("SystemEmit", name);
        }

        @Implementation
        public void SystemEmit(String name, String jsonArguments) {
            NativeHost.record("SystemEmit", name, jsonArguments);
        }
    }

    @Implements(Ivory_Java.Debug.class)
    public static class ShadowDebug {
        @Implementation
        public void ImGuiText(String text) {
            NativeHost.record("ImGuiText", text);
        }

        @Implementation
        public boolean ImGuiButton(String label) {
            NativeHost.record("ImGuiButton", label);
            return NativeHost.pressedLabels.contains(label);
        }

        @Implementation
        public boolean CollapsingHeader(String label) {
            NativeHost.record("CollapsingHeader", label);
            return NativeHost.pressedLabels.contains(label);
        }
    }

    @Implements(Ivory_Java.Localizations.class)
    public static class ShadowLocalizations {
        @Implementation
        public String GetLocalizedText(String key) {
            return NativeHost.localizedTexts.getOrDefault(key, key);
        }
    }
}
