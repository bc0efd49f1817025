package kd.bos.util;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Host stand-in: the platform's settings. Settings are system properties; setProperty changes one
 * at run time and tells the listeners that observe its key.
 */
public class ConfigurationUtil {

    private static final Map<String, List<ConfigurationChangeListener>> key2listenerListMap = new ConcurrentHashMap<>();

    public static int getInteger(String key, int defaultValue) {
        return Integer.getInteger(key, defaultValue);
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        String value = System.getProperty(key);
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    public static void observeChange(String key, ConfigurationChangeListener listener) {
        key2listenerListMap.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add(listener);
    }

    public static void setProperty(String key, String value) {
        System.setProperty(key, value);
        for (ConfigurationChangeListener listener : key2listenerListMap.getOrDefault(key, List.of())) {
            listener.onChange(key, value);
        }
    }
}
