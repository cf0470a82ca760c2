package com.example.snowpartylite;

import com.android.billingclient.api.BillingClient;
import com.example.snowpartylite.host.NativeHost;
import com.torverel.ivorysdk.core.IvoryDebugFragment;
import com.torverel.ivorysdk.core.PlatformHelper;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/** Test helper: Robolectric keeps one class loader, so each test starts the SDK's state afresh. */
final class Sdk {
    static void reset() throws Exception {
        NativeHost.reset();
        for (Field field : PlatformHelper.class.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) || field.getName().startsWith("__")) continue; // __robo_data__ holds the shadow
            field.setAccessible(true);
            Object value = field.get(PlatformHelper.Instance);
            if (value instanceof java.util.ArrayList) ((java.util.ArrayList<?>) value).clear();
            else if (field.getType() == boolean.class) field.setBoolean(PlatformHelper.Instance, false);
            else if (field.getType().isEnum()) field.set(PlatformHelper.Instance, field.getType().getEnumConstants()[0]);
            else field.set(PlatformHelper.Instance, null);
        }
        PlatformHelper.IVORY_MOVING_FILE_PATH = "";
        IvoryDebugFragment.instance = null;
        Field owned = BillingClient.class.getDeclaredField("owned");
        owned.setAccessible(true);
        ((Map<?, ?>) owned.get(null)).clear();
    }

    /** Initializes PlatformHelper as the native side does, with this activity whitelist. */
    static void initialize(String... whitelist) {
        NativeHost.call(PlatformHelper.Instance, "Initialize", RuntimeEnvironment.getApplication(), Arrays.asList(whitelist));
    }

    /** The system events emitted so far, each with its arguments when it has them. */
    static List<String> emits() {
        return NativeHost.calls("SystemEmit").stream().map(args -> args.length == 1 ? (String) args[0] : args[0] + " " + args[1])
                .map(event -> event.replace("PLATFORM_", "")).collect(Collectors.toList());
    }
}
