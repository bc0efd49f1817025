/*
 * Holds the settings and runtime state of one scheduling service: its store config, table name,
 * queue feature flags, dispatch stream and one TaskContext per account id. A static ThreadLocal
 * lets code on a thread reach the context bound to that thread. The account-scoped methods pick
 * their TaskContext by the account id in the thread's current RequestContext.
 */
package kd.bos.pigeon.core.context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.pigeon.core.data.PigeonMessageDTO;
import kd.bos.pigeon.core.store.db.IStoreDbConfig;
import kd.bos.pigeon.dispatch.source.DispatchDataStream;

/**
 * Service Context.
 *
 */
public class ServiceContext {
    /**
     * Bound per thread. A thread that never called setCurrent gets null, and a pooled thread keeps
     * its last binding until remove is called.
     */
    private static final ThreadLocal<ServiceContext> current =
            new ThreadLocal<>();
    private String name;
    private IStoreDbConfig storeDbConfig;
    private String tableName;
    /**
     * Big-queue and mem-cache-queue are on by default, and the no-consumer queue is off.
     */
    private boolean enableBigQueue = true;
    private boolean enableNoConsumerQueue;
    private boolean enableMemCacheQueue = true;

    private DispatchDataStream<PigeonMessageDTO> dispatchDataStream;

    /**
     * key:租户id 下每个账套id
     */
    private final Map<String, TaskContext> accountId2taskContextMap = new ConcurrentHashMap<>();


    /**
     * Get storeDbConfig.
     */
    public IStoreDbConfig getStoreDbConfig() {
        return storeDbConfig;
    }

    public void setStoreDbConfig(IStoreDbConfig storeDbConfig) {
        this.storeDbConfig = storeDbConfig;
    }

    /**
     * Get current context.
     */
    public static ServiceContext getCurrent() {
        return current.get();
    }

    /**
     * set current context.
     */
    public static void setCurrent(ServiceContext sc) {
        current.set(sc);
    }

    /**
     * remove current.
     */
    public static void remove() {
        current.remove();
    }

    /**
     * get name.
     */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * get table name.
     */
    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    /**
     * is enable big queue.
     */
    public boolean isEnableBigQueue() {
        return enableBigQueue;
    }

    public void setEnableBigQueue(boolean enableBigQueue) {
        this.enableBigQueue = enableBigQueue;
    }

    /**
     * is enable no consumer queue.
     */
    public boolean isEnableNoConsumerQueue() {
        return enableNoConsumerQueue;
    }

    public void setEnableNoConsumerQueue(boolean enableNoConsumerQueue) {
        this.enableNoConsumerQueue = enableNoConsumerQueue;
    }

    /**
     * is enable memcache queue.
     */
    public boolean isEnableMemCacheQueue() {
        return enableMemCacheQueue;
    }

    public void setEnableMemCacheQueue(boolean enableMemCacheQueue) {
        this.enableMemCacheQueue = enableMemCacheQueue;
    }

    public DispatchDataStream<PigeonMessageDTO> getDispatchDataStream() {
        return dispatchDataStream;
    }

    public void setDispatchDataStream(DispatchDataStream<PigeonMessageDTO> dispatchDataStream) {
        this.dispatchDataStream = dispatchDataStream;
    }

    /**
     * Returns the live map, not a copy, so callers add and look up account task contexts through
     * it directly.
     */
    public Map<String, TaskContext> getTaskContexts() {
        return accountId2taskContextMap;
    }

    public TaskContext getCurrTaskContext() {
        // The account comes from the thread's RequestContext, so a request context for the right
        // account must be set first. An account with no registered TaskContext gives null.
        String key = RequestContext.get().getAccountId();
        return accountId2taskContextMap.get(key);
    }

    public void notifyToLoadMsg() {
        String key = RequestContext.get().getAccountId();
        TaskContext taskContext = accountId2taskContextMap.get(key);
        // Wakes the account's general message task, passing it the current time in milliseconds.
        taskContext.getGeneralMsgTask().notify(System.currentTimeMillis());
    }
}
