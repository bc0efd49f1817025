package kd.bos.util;

import java.util.Collection;

/**
 * Host stand-in: collection checks.
 */
public class CollectionUtils {

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
