package kd.bos.util;

/**
 * Host stand-in: told when an observed setting changes.
 */
public interface ConfigurationChangeListener {

    void onChange(Object key, Object newValue);
}
