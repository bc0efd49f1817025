/*
 * Keeps listeners by name in a static concurrent map. Each up or down event is delivered to all of
 * them in turn, with a failure logged under the listener's name.
 */
package kd.bos.pigeon.core.support.instance;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * The named listeners of instance events. A failing listener does not keep the others from
 * hearing the event.
 */
public class ServiceEventManager {

    private static final Log LOGGER = LogFactory.getLog(ServiceEventManager.class);

    /**
     * Registering under a name already present replaces the earlier listener. The concurrent map
     * lets register and remove run while an event is being fired.
     */
    private static final Map<String, ServiceEventListener> name2listenerMap = new ConcurrentHashMap<>();

    public static void registerListener(String name, ServiceEventListener listener) {
        name2listenerMap.put(name, listener);
    }

    public static void removeListener(String name) {
        name2listenerMap.remove(name);
    }

    /**
     * Package-private, so events are fired from this package, by ServiceInfoManager. Only
     * RuntimeException is caught, so an Error from a listener still stops the loop.
     */
    static void fireServiceEvent(ServiceInfo serviceInfo, boolean up) {
        for (Map.Entry<String, ServiceEventListener> entry : name2listenerMap.entrySet()) {
            try {
                if (up) {
                    entry.getValue().serviceUp(serviceInfo);
                } else {
                    entry.getValue().serviceDown(serviceInfo);
                }
            } catch (RuntimeException e) {
                LOGGER.error("listener {} failed on {}", entry.getKey(), serviceInfo, e);
            }
        }
    }
}
