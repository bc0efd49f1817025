package kd.bos.util;

/**
 * Host stand-in: string checks.
 */
public class StringUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
