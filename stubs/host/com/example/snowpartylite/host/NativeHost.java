/*
 * Stand-in for the native host, the game and the SDK's C++ half (not served anywhere). It records
 * every native call that the Java side makes, in order and with its arguments, prints it, and
 * keeps the state that the native side keeps: the GDPR status, the log level, the HTTP cache,
 * the localized texts and the ImGui labels the player presses. Reflection stands in for JNI when
 * the host calls the Java side.
 */
package com.example.snowpartylite.host;

import java.lang.invoke.MethodType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class NativeHost {
    /** One native call: the method's name and its arguments. */
    public static final class Call {
        public final String name;
        public final Object[] args;

        Call(String name, Object[] args) {
            this.name = name;
            this.args = args;
        }

        @Override
        public String toString() {
            return name + Arrays.deepToString(args);
        }
    }

    private static final List<Call> calls = new ArrayList<>();
    public static int gdprStatus = 0;
    public static int logLevel = 3;
    /** The HTTP cache: key to the etag and bytes of its last download. */
    public static final Map<String, Object[]> httpCache = new HashMap<>();
    public static final Map<String, String> localizedTexts = new HashMap<>();
    /** The ImGui buttons and headers that answer true. */
    public static final Set<String> pressedLabels = new HashSet<>();

    private NativeHost() {
    }

    public static synchronized void record(String name, Object... args) {
        Call call = new Call(name, args);
        calls.add(call);
        System.out.println("native " + call);
    }

    /** The calls received so far, in order. */
    public static synchronized List<Call> calls() {
        return new ArrayList<>(calls);
    }

    /** The arguments of each call of that name, in order. */
    public static synchronized List<Object[]> calls(String name) {
        List<Object[]> found = new ArrayList<>();
        for (Call call : calls) {
            if (call.name.equals(name)) {
                found.add(call.args);
            }
        }
        return found;
    }

    /** The names of the calls received so far, in order. */
    public static synchronized List<String> names() {
        List<String> names = new ArrayList<>();
        for (Call call : calls) {
            names.add(call.name);
        }
        return names;
    }

    public static synchronized void reset() {
        calls.clear();
        gdprStatus = 0;
        logLevel = 3;
        httpCache.clear();
        localizedTexts.clear();
        pressedLabels.clear();
    }

    /**
     * Calls a Java method as JNI does, whatever its access: target is the object, or the class
     * for a static method.
     */
    public static Object call(Object target, String name, Object... args) {
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        for (Method method : type.getDeclaredMethods()) {
            if (!method.getName().equals(name) || method.getParameterCount() != args.length) {
                continue;
            }
            Class<?>[] parameters = method.getParameterTypes();
            boolean matches = true;
            for (int i = 0; i < parameters.length && matches; i++) {
                matches = args[i] == null ? !parameters[i].isPrimitive() : MethodType.methodType(parameters[i]).wrap().returnType().isInstance(args[i]);
            }
            if (matches) {
                try {
                    method.setAccessible(true);
                    return method.invoke(Modifier.isStatic(method.getModifiers()) ? null : target, args);
                } catch (InvocationTargetException e) {
                    if (e.getCause() instanceof RuntimeException) {
                        throw (RuntimeException) e.getCause();
                    }
                    throw new IllegalStateException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException("No method " + name + " for these arguments in " + type.getName());
    }
}
