package kd.bos.extension;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Host stand-in: loads named extensions of a type. Each resource
 * META-INF/extensions/&lt;type's class name&gt;.properties on the class path maps a name to an
 * implementing class; each extension is made once.
 */
public class ExtensionFactory<T> {

    private static final Map<Class<?>, ExtensionFactory<?>> type2factoryMap = new ConcurrentHashMap<>();

    private final Class<T> type;
    private final Map<String, T> name2extensionMap = new ConcurrentHashMap<>();

    private ExtensionFactory(Class<T> type) {
        this.type = type;
    }

    @SuppressWarnings("unchecked")
    public static <T> ExtensionFactory<T> getExtensionFacotry(Class<T> type) {
        return (ExtensionFactory<T>) type2factoryMap.computeIfAbsent(type, key -> new ExtensionFactory<>(type));
    }

    /**
     * Returns null when no extension is registered under the name.
     */
    public T getExtension(String name) {
        return name2extensionMap.computeIfAbsent(name, key -> {
            String className = findClassName(name);
            if (className == null) {
                return null;
            }
            try {
                return type.cast(Class.forName(className).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create extension " + className, e);
            }
        });
    }

    private String findClassName(String name) {
        try {
            Enumeration<URL> urls = Thread.currentThread().getContextClassLoader()
                    .getResources("META-INF/extensions/" + type.getName() + ".properties");
            while (urls.hasMoreElements()) {
                Properties properties = new Properties();
                try (InputStream in = urls.nextElement().openStream()) {
                    properties.load(in);
                }
                if (properties.containsKey(name)) {
                    return properties.getProperty(name);
                }
            }
            return null;
        } catch (IOException e) {
            throw new IllegalStateException("cannot read extensions of " + type.getName(), e);
        }
    }
}
