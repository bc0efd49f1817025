/*
 * Keeps this instance's view of the cluster's queues in static concurrent maps. Peers fill it over
 * RPC: mserviceCacheQueueName records which instance consumes a queue, and
 * mserviceMarkNoRouteQueueName records a no-route queue. Named listeners hear of each announcement
 * and of each queue whose last instance goes down, and no-route consumers hear of each peer's
 * mark. The concurrency cache is filled separately, through cacheQueueConcurrency.
 */
package kd.bos.mq.pigeon;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.pigeon.core.data.PigeonNoRouteQueueNameWrapper;
import kd.bos.pigeon.core.support.instance.ServiceEventListener;
import kd.bos.pigeon.core.support.instance.ServiceEventManager;
import kd.bos.pigeon.core.support.instance.ServiceInfo;

/**
 * What this instance knows of the queues: which instances consume each, their concurrency, and
 * which are no-route. The mservice methods are called by RPC.
 */
public class PigeonQueueManager {

    private static final Log LOGGER = LogFactory.getLog(PigeonQueueManager.class);

    /**
     * Copy-on-write lets mserviceMarkNoRouteQueueName iterate while other threads register
     * consumers.
     */
    private static final CopyOnWriteArrayList<Consumer<PigeonNoRouteQueueNameWrapper>> noRouteQueueNameConsumerList = new CopyOnWriteArrayList<>();

    /**
     * Keyed by the wrapper's real name, so marking the same queue again with another bizType or
     * app replaces the earlier wrapper.
     */
    private static final Map<String, PigeonNoRouteQueueNameWrapper> queueName2noRouteQueueNameWrapperMap = new ConcurrentHashMap<>();

    /**
     * Registering a listener under a name already in use replaces the earlier listener.
     */
    private static final Map<String, QueueNameCachedListener> name2queueNameListenerMap = new ConcurrentHashMap<>();

    /**
     * Each value is a concurrent set, so announcements and serviceDown may change it from
     * different threads.
     */
    private static final Map<String, Set<ServiceInfo>> queueName2serviceInfoSetMap = new ConcurrentHashMap<>();

    /**
     * Queues missing from this map report -1.
     */
    private static final Map<String, Integer> queueName2concurrencyMap = new ConcurrentHashMap<>();

    static {
        ServiceEventManager.registerListener("pigeon_queue_manager", new ServiceEventListener() {
            @Override
            public void serviceUp(ServiceInfo serviceInfo) {
                // the instance announces its queues itself
            }

            @Override
            public void serviceDown(ServiceInfo serviceInfo) {
                for (Map.Entry<String, Set<ServiceInfo>> entry : queueName2serviceInfoSetMap.entrySet()) {
                    // remove is true only when that instance was in the set, so the queue is
                    // dropped, and its listeners told, only when its last instance goes;
                    // ConcurrentHashMap allows removal while its entries are iterated.
                    if (entry.getValue().remove(serviceInfo) && entry.getValue().isEmpty()) {
                        queueName2serviceInfoSetMap.remove(entry.getKey());
                        name2queueNameListenerMap.values().forEach(listener -> listener.removeQueueName(entry.getKey()));
                    }
                }
            }
        });
    }

    /**
     * Told of each queue name that a peer marks no-route.
     */
    public static void registerNoRouteQueueNameConsumer(Consumer<PigeonNoRouteQueueNameWrapper> consumer) {
        noRouteQueueNameConsumerList.add(consumer);
    }

    public static void markNoRouteQueueName(PigeonNoRouteQueueNameWrapper wrapper) {
        // The local mark only stores the wrapper and notifies no consumers, unlike
        // mserviceMarkNoRouteQueueName.
        queueName2noRouteQueueNameWrapperMap.put(wrapper.getQueueRealName(), wrapper);
    }

    public static void unmarkNoRouteQueueName(String queueName) {
        queueName2noRouteQueueNameWrapperMap.remove(queueName);
    }

    public static void mserviceMarkNoRouteQueueName(PigeonNoRouteQueueNameWrapper wrapper) {
        // The wrapper is stored first, then each consumer is told in registration order; a
        // consumer that throws stops the ones after it.
        markNoRouteQueueName(wrapper);
        for (Consumer<PigeonNoRouteQueueNameWrapper> consumer : noRouteQueueNameConsumerList) {
            consumer.accept(wrapper);
        }
    }

    public static void registerQueueNameListener(String name, QueueNameCachedListener listener) {
        name2queueNameListenerMap.put(name, listener);
    }

    public static void removeQueueNameListener(String name) {
        name2queueNameListenerMap.remove(name);
    }

    /**
     * An instance announces that it consumes the queue.
     */
    public static void mserviceCacheQueueName(String queueName, ServiceInfo serviceInfo) {
        LOGGER.info("queue {} is consumed on {}", queueName, serviceInfo.getInstanceId());
        // The set is created once per queue, and an instance that announces again adds nothing,
        // but the listeners are still told each time, so they must accept repeats.
        queueName2serviceInfoSetMap.computeIfAbsent(queueName, key -> ConcurrentHashMap.newKeySet()).add(serviceInfo);
        for (QueueNameCachedListener listener : name2queueNameListenerMap.values()) {
            listener.cacheQueueName(queueName);
        }
    }

    /**
     * Null when no instance is known to consume the queue.
     */
    public static Set<ServiceInfo> getQueueServiceInfoSet(String queueName) {
        // Returns the live set, so an instance removed by serviceDown also disappears from a set a
        // caller already holds.
        return queueName2serviceInfoSetMap.get(queueName);
    }

    /**
     * -1 when unknown.
     */
    public static int getQueueConcurrency(String queueName) {
        return queueName2concurrencyMap.getOrDefault(queueName, -1);
    }

    public static void cacheQueueConcurrency(String queueName, int concurrency) {
        queueName2concurrencyMap.put(queueName, concurrency);
    }

    /**
     * Told when an instance announces a queue, and when the last instance of a queue goes down.
     */
    public interface QueueNameCachedListener {

        void cacheQueueName(String queueName);

        /**
         * Called only from serviceDown, once the queue has no instance left.
         */
        void removeQueueName(String queueName);
    }
}
