package com.mirino.utils;

import android.content.Context;

import java.lang.reflect.Method;

/**
 * Reads platform system properties through android.os.SystemProperties, a hidden class that is
 * only reachable by reflection. The context is not needed for that and may be null.
 */
public class SystemPropertiesProxy {

    /**
     * The property's value, or def when it is unset or cannot be read.
     */
    public static String get(Context context, String key, String def) {
        try {
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            Method get = systemProperties.getMethod("get", String.class, String.class);
            return (String) get.invoke(null, key, def);
        } catch (Exception e) {
            return def;
        }
    }

    /**
     * The property read as a boolean, or def when it is unset, not a boolean or cannot be read.
     */
    public static boolean getBoolean(Context context, String key, boolean def) {
        try {
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            Method getBoolean = systemProperties.getMethod("getBoolean", String.class, boolean.class);
            return (Boolean) getBoolean.invoke(null, key, def);
        } catch (Exception e) {
            return def;
        }
    }
}
