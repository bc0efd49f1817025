/*
 * Runs the consumers of this instance and takes part in dispatch between instances. Registering a
 * consumer stores it in the static map and announces the queue name to each known instance's
 * PigeonQueueManager over RPC; the static listener repeats that announcement to any instance that
 * comes up later. A peer then calls mserviceDispatch, which takes a permit, marks the row RUNNING
 * for this instance and hands consume to the queue's pool. consume deletes the row or records a
 * failed try, and the permit comes back when it ends.
 */
package kd.bos.mq.pigeon;

import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextThreadBinder;
import kd.bos.extension.ExtensionFactory;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.pigeon.core.constant.PigeonConstant;
import kd.bos.pigeon.core.data.PigeonMessageDTO;
import kd.bos.pigeon.core.store.db.IStoreDbConfig;
import kd.bos.pigeon.core.store.db.entity.QueueMessageEntity;
import kd.bos.pigeon.core.store.db.helper.QueueMessageEntityHelper;
import kd.bos.pigeon.core.support.MessageStatus;
import kd.bos.pigeon.core.support.instance.ServiceEventListener;
import kd.bos.pigeon.core.support.instance.ServiceEventManager;
import kd.bos.pigeon.core.support.instance.ServiceInfo;
import kd.bos.pigeon.core.support.instance.ServiceInfoManager;
import kd.bos.service.invoke.endpoint.EndPointInvokeServiceHelper;

/**
 * The consumers of this instance. Each queue's consumer runs on its own threads; the mservice
 * methods are called by RPC.
 */
public class PigeonConsumerManager {

    private static final Log LOGGER = LogFactory.getLog(PigeonConsumerManager.class);

    /**
     * Each consumer thread may have this many messages queued behind it: concurrency 2 allows 20
     * waiting.
     */
    private static final int WAITING_FACTOR = 10;

    /**
     * Registering a queue name again replaces its consumer in this map.
     */
    private static final Map<String, QueueConsumer> queueName2consumerMap = new ConcurrentHashMap<>();

    static {
        // A peer that starts after registerConsumer missed the first announcements, so every
        // registered queue is announced again to each instance that comes up.
        ServiceEventManager.registerListener("pigeon_consumer_manager", new ServiceEventListener() {
            @Override
            public void serviceUp(ServiceInfo serviceInfo) {
                queueName2consumerMap.keySet().forEach(queueName -> announce(queueName, serviceInfo));
            }

            @Override
            public void serviceDown(ServiceInfo serviceInfo) {
                // its PigeonQueueManager is gone with it
            }
        });
    }

    /**
     * Registers the consumer of a queue, run on concurrency threads, and announces the queue to
     * every alive instance.
     */
    public static void registerConsumer(String queueName, int concurrency, Consumer<String> consumer) {
        // The consumer is in the map before any peer hears of the queue, so a dispatch that
        // follows an announcement finds it.
        queueName2consumerMap.put(queueName, new QueueConsumer(concurrency, consumer));
        for (ServiceInfo serviceInfo : ServiceInfoManager.getCopyAllServiceInfoSet()) {
            announce(queueName, serviceInfo);
        }
    }

    private static void announce(String queueName, ServiceInfo target) {
        // Only RuntimeException is caught and logged, so one unreachable peer does not stop the
        // announcements to the others.
        try {
            // The target class and method are named by strings, so renaming PigeonQueueManager or
            // mserviceCacheQueueName only fails here, at run time.
            EndPointInvokeServiceHelper.invoke(target.getIp(), target.getRpcPort(), "kd.bos.mq.pigeon.PigeonQueueManager",
                    "mserviceCacheQueueName", new Object[]{queueName, ServiceInfoManager.getCurrServiceInfo()});
        } catch (RuntimeException e) {
            LOGGER.warn("announce queue {} to {} failed", queueName, target.getInstanceId(), e);
        }
    }

    /**
     * How many messages may wait for a consumer of this concurrency; an unknown concurrency (-1)
     * counts as 1.
     */
    public static int getWaitingValue(int concurrency) {
        // Concurrency 2 gives 20, while -1 and 0 both give 10.
        return Math.max(concurrency, 1) * WAITING_FACTOR;
    }

    /**
     * Null when this instance has no consumer for the queue.
     */
    public static AtomicInteger mserviceGetConcurrency(String queueName) {
        QueueConsumer queueConsumer = queueName2consumerMap.get(queueName);
        // Returns a fresh AtomicInteger on each call, so a caller that changes it leaves the
        // consumer's concurrency as it was.
        return queueConsumer == null ? null : new AtomicInteger(queueConsumer.concurrency);
    }

    /**
     * Takes a dispatched message of the caller's account: null when the queue has no consumer
     * here, false when its consumer is full, true when the message was taken (or was no longer
     * due). A taken message is RUNNING on this instance until its consumer returns.
     */
    public static Boolean mserviceDispatch(PigeonMessageDTO messageDTO) {
        QueueConsumer queueConsumer = queueName2consumerMap.get(messageDTO.getQueueName());
        if (queueConsumer == null) {
            return null;
        }
        // tryAcquire never blocks: with concurrency 2 there are 22 permits, so the 23rd message
        // still in hand gets false at once.
        if (!queueConsumer.permits.tryAcquire()) {
            return false;
        }
        IStoreDbConfig storeDbConfig = ExtensionFactory.getExtensionFacotry(IStoreDbConfig.class).getExtension("mq");
        try {
            // A result of 0 means no row was switched to RUNNING; the permit goes back and true
            // tells the caller not to send the message again.
            if (QueueMessageEntityHelper.updateRunning(storeDbConfig, messageDTO.getId(), Instance.getInstanceId()) == 0) {
                queueConsumer.permits.release();
                return true;
            }
        } catch (RuntimeException e) {
            // The permit is returned before the exception propagates, so failed database calls
            // never use up the consumer's capacity.
            queueConsumer.permits.release();
            throw e;
        }
        // The RPC thread's context is captured here and bound on the pool thread, so consume's
        // table calls run for the caller's account.
        RequestContext ctx = RequestContext.get();
        queueConsumer.executor.execute(() -> {
            try {
                RequestContextThreadBinder.bind(ctx);
                consume(storeDbConfig, messageDTO.getId(), queueConsumer.consumer);
            } finally {
                // The permit is released in finally, so it comes back even when consume throws
                // something it does not catch.
                queueConsumer.permits.release();
            }
        });
        return true;
    }

    /**
     * Deletes the message once its consumer returns; when the consumer throws, the message turns
     * RETRY, due after the retry interval, or FAILED when its retries are used up.
     */
    private static void consume(IStoreDbConfig storeDbConfig, Long id, Consumer<String> consumer) {
        // The body is read from the row here, because the dispatched DTO carries no body.
        QueueMessageEntity messageEntity = QueueMessageEntityHelper.queryById(storeDbConfig, id);
        try {
            consumer.accept(messageEntity.getMsgData());
            // The row is deleted only after the consumer returns normally; if the delete itself
            // throws, the same catch records a failed try.
            QueueMessageEntityHelper.deleteIdList(storeDbConfig, Collections.singletonList(id));
        } catch (RuntimeException e) {
            // With the default of 3 retries, failures 1 to 3 set RETRY and the fourth sets FAILED
            // (count 4 > 3).
            int reConsumeTime = messageEntity.getReConsumeTime() + 1;
            String status = reConsumeTime > PigeonConstant.CONSUMER_RETRY_TIMES_VALUE ? MessageStatus.FAILED.getDesc() : MessageStatus.RETRY.getDesc();
            LOGGER.warn("consume failed,queueName={},id={},status={}", messageEntity.getQueueName(), id, status, e);
            // With the default interval, the row's next due time is 5000 ms after the failure.
            QueueMessageEntityHelper.updateConsumeFail(storeDbConfig, id, status, reConsumeTime,
                    new Date(System.currentTimeMillis() + PigeonConstant.CONSUMER_RETRY_INTERVAL_VALUE));
        }
    }

    /**
     * Holds one queue's consumer function, its thread pool and the permits that bound running plus
     * waiting messages.
     */
    private static class QueueConsumer {

        private final int concurrency;
        private final Consumer<String> consumer;
        private final ExecutorService executor;
        private final Semaphore permits;

        QueueConsumer(int concurrency, Consumer<String> consumer) {
            this.concurrency = concurrency;
            this.consumer = consumer;
            // newFixedThreadPool throws IllegalArgumentException for a concurrency of 0 or less,
            // so registerConsumer needs at least 1.
            this.executor = Executors.newFixedThreadPool(concurrency);
            // A concurrency of 3 gives 3 + 30 = 33 permits, which is the number of messages that
            // can be running or queued in the executor at once.
            this.permits = new Semaphore(concurrency + getWaitingValue(concurrency));
        }
    }
}
